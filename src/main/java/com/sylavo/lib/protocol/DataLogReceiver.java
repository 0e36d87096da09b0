package com.sylavo.lib.protocol;

public abstract class DataLogReceiver extends ReadingReceiver {
    private int mDataLogRate;

    public DataLogReceiver(APPAProtocol protocol, int readingAmount) {
        super(protocol, readingAmount);
    }

    /**
     * Returns null for model IDs that have no data log receiver; firmwareRevision is not
     * consulted.
     */
    static public DataLogReceiver newInstance(APPAProtocol protocol, int firmwareRevision){
        DataLogReceiver dataLogReceiver;

        switch (protocol.getModelID()) {
            case 4:
            case 6:
            case 1536:
                dataLogReceiver = new DataLogReceiver_506B(protocol);
                break;
            case 2:
                dataLogReceiver = new DataLogReceiver_150B(protocol);
                break;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 28:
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

        // Each new download starts with a rate of 1 until the rate stored on the device has been
        // read.
        this.mDataLogRate = 1;
    }

    public int getDataLogRate() {
        return this.mDataLogRate;
    }

    public void setDataLogRate(int dataLogRate) {
        // Negative rates are stored as 0.
        this.mDataLogRate = (dataLogRate < 0) ? 0 : dataLogRate;
    }
}
