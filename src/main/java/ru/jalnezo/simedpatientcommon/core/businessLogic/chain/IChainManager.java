package ru.jalnezo.simedpatientcommon.core.businessLogic.chain;

import java.util.HashMap;

/**
 * Gets the outcome of a step of the start chain.
 */
public interface IChainManager {
    void onSuccessfulCompletion(String targetActivity, HashMap<String, String> data);

    void onFailedCompleteon(String targetActivity, String message);
}
