package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

/**
 * The host of the record chain: a step has got its choice, open the next one.
 */
public interface IRecordChainListener {
    void onRecordChainSuccess(String fragmentTag);
}
