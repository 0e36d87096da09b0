package com.sylavo.lib.protocol;

public abstract class AutoSaveReceiver extends ReadingReceiver {

	public AutoSaveReceiver(APPAProtocol ap, int recordingType) {
		super(ap, recordingType);
	}

	/**
	 * Picks the receiver by model ID; recordingType matters only for model 23. Any other model or
	 * type yields null.
	 */
	public static AutoSaveReceiver newInstance(APPAProtocol ap,
			int recordingType) {

		switch (ap.getModelID()) {
		case 2:
			return new AutoSaveReceiver_150B(ap);

		case 6:
		case 1536:
			return new AutoSaveReceiver_506B(ap);

		case 23:
			switch (recordingType) {
			case 1:
			case 2:
				return new AutoSaveReceiver_AP0112_Voltage(ap);

			case 3:
				return new AutoSaveReceiver_AP0112_Capacitance(ap);

			case 4:
				return new AutoSaveReceiver_AP0112_EarthBondResistance(ap);

			case 5:
				return new AutoSaveReceiver_AP0112_InsulationResistance(ap);

			case 6:
				return new AutoSaveReceiver_AP0112_PI(ap);

			case 7:
				return new AutoSaveReceiver_AP0112_DAR(ap);
			}
		}
		return null;
	}
}
