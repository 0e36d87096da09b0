/*
 * Picks the receiver that reads a meter's auto-saved memory log, using the protocol's model ID
 * and, for AP0112 meters, the recording type. The 150B and 506B receivers ignore recordingType,
 * and both 506B IDs share one receiver. Any other model, or an AP0112 type not listed, yields
 * null, so callers must check the result.
 */
package com.sylavo.lib.protocol;

public abstract class AutoSaveReceiver extends ReadingReceiver {

	public AutoSaveReceiver(APPAProtocol ap, int recordingType) {
		super(ap, recordingType);
	}

	public static AutoSaveReceiver newInstance(APPAProtocol ap,
			int recordingType) {

		switch (ap.getModelID()) {
		case APPAProtocol.MODELID_APPA_150B:
			return new AutoSaveReceiver_150B(ap);

		case APPAProtocol.MODELID_APPA_506B:
		case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
			return new AutoSaveReceiver_506B(ap);

		case APPAProtocol.MODELID_APPA_AP0112:
			switch (recordingType) {
			case APPAProtocol.RECORDING_TYPE_MEMORY_LOG:
			case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_VOLTAGE:
				return new AutoSaveReceiver_AP0112_Voltage(ap);

			case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_CAPACITANCE:
				return new AutoSaveReceiver_AP0112_Capacitance(ap);

			case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_EARTH_BOND_RESISTANCE:
				return new AutoSaveReceiver_AP0112_EarthBondResistance(ap);

			case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_INSULATION_RESISTANCE:
				return new AutoSaveReceiver_AP0112_InsulationResistance(ap);

			case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_PI:
				return new AutoSaveReceiver_AP0112_PI(ap);

			case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_DAR:
				return new AutoSaveReceiver_AP0112_DAR(ap);
			}
		}
		return null;
	}
}
