/*
 * Maps an integer index to an instrument model name; empty strings mark indices with no named
 * model.
 */
package com.sylavo.app.appaconnect;

public class ModelNameList {
    public static final String[] MODEL_NAME_LIST = {"", "", "KPS PW DCM", "", "", "", "KPS DMM9000BT", "", "", "",
            "KPS DMM3500BT", "KPS DMM4500PV", "KPS DCM7000BT", "KPS DCM8500PV" , "KPS DCM8000BT", "", "", "KPS DCM4018FLEX", "KPS DCM300LEAK", "", "KPS DCM8700PV",
            "", "", "KPS IT1000BT", "", ""};
}
