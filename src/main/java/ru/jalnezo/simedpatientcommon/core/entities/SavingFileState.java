package ru.jalnezo.simedpatientcommon.core.entities;

import java.io.File;

/**
 * A document being written into a local file: its name, bytes, folder and how far writing got.
 */
public class SavingFileState {
    public String fileName;
    public String extension;
    public File parentPath;
    public byte[] fileBytes;
    public FileState state;

    public enum FileState {
        UNAVAILABLE, UNLOADED, LOADING, LOADED
    }
}
