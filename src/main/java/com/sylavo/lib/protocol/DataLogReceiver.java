/*
 * Base class for data-log downloads: newInstance picks the model-specific subclass from the
 * protocol's model ID, and the class adds a data-log rate to the reading state kept by
 * ReadingReceiver. Each prepareReceiveEEPROM resets the rate to 1, and subclasses then overwrite
 * it with the value read from the device.
 */
package com.sylavo.lib.protocol;

public abstract class DataLogReceiver extends ReadingReceiver {
    private int mDataLogRate;

    public DataLogReceiver(APPAProtocol protocol, int recordingType) {
        super(protocol, recordingType);
    }

    /**
     * firmwareRevision is not consulted; the choice rests on the model ID alone. Unlisted models
     * get null, which callers must handle.
     */
    static public DataLogReceiver newInstance(APPAProtocol protocol, int firmwareRevision){
        DataLogReceiver dataLogReceiver;

        switch (protocol.getModelID()) {
            case APPAProtocol.MODELID_APPA_208B:
            case APPAProtocol.MODELID_APPA_506B:
            case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
                dataLogReceiver = new DataLogReceiver_506B(protocol);
                break;
            case APPAProtocol.MODELID_APPA_150B:
                dataLogReceiver = new DataLogReceiver_150B(protocol);
                break;

            case APPAProtocol.MODELID_APPA_AP0011:
            case APPAProtocol.MODELID_APPA_AP0012:
            case APPAProtocol.MODELID_APPA_AP0013:
            case APPAProtocol.MODELID_APPA_AP0021:
            case APPAProtocol.MODELID_APPA_AP0022:
            case APPAProtocol.MODELID_APPA_AP0023:
            case APPAProtocol.MODELID_APPA_AP0024:
            case APPAProtocol.MODELID_APPA_AP0025:
            case APPAProtocol.MODELID_APPA_AP0026:
                dataLogReceiver = new DataLogReceiver_AP001(protocol);
                break;

            default:
                dataLogReceiver = null;
                break;
        }

        return dataLogReceiver;
    }

    @Override
    public void prepareReceiveEEPROM(enumReceivingMode receivingMode) {
        super.prepareReceiveEEPROM(receivingMode);

        // This runs after the base reset, so every new download starts at rate 1 until the
        // device's value is read.
        this.mDataLogRate = 1;
    }

    public int getDataLogRate() {
        return this.mDataLogRate;
    }

    public void setDataLogRate(int dataLogRate) {
        // Negative input is stored as 0, and other values are stored unchanged.
        this.mDataLogRate = (dataLogRate < 0) ? 0 : dataLogRate;
    }
}
