package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Fills ReadingInfo's function, unit and reading-word tables with string resources (0 = no
 * text). MainActivity and RecordingActivity call it before any reading is decoded.
 *
 * The table order follows the code and the string names. The code pins function
 * 1, 2 (AC, DC V), 9 (AC A), 10 (DC A), 0x39, 0x3B, 0x3D (harmonics), 73, 74 (AP0112); unit 1 (V),
 * 3 (A), 4 (mA) and the groups that getUnitIndex_AP0112 maps to; word 14 (0x70000D) and word 0
 * are the error words. The other entries follow the V, mV, A, mA pattern and the string names.
 */
public class ProtocolString {

    private ProtocolString() {
    }

    /**
     * Indexed by the function byte of a reading (bit 7 dropped). 75 entries: 0 to 74.
     */
    private static final int[] FUNCTION_RESOURCE = {
            0,                                      // 0x00 no function
            R.string.acv,                           // 0x01
            R.string.dcv,                           // 0x02
            R.string.ac_mini_vol,                   // 0x03
            R.string.dc_mini_vol,                   // 0x04
            R.string.resistor,                      // 0x05
            R.string.continuity,                    // 0x06
            R.string.diode,                         // 0x07
            R.string.capacitor,                     // 0x08 (AP0112 capacitance records)
            R.string.aca,                           // 0x09
            R.string.dca,                           // 0x0A
            R.string.ac_mini_amp,                   // 0x0B
            R.string.dc_mini_amp,                   // 0x0C
            R.string.temperature,                   // 0x0D in degrees Celsius
            R.string.temperature,                   // 0x0E in degrees Fahrenheit
            R.string.frequency,                     // 0x0F
            R.string.duty,                          // 0x10
            R.string.frequency_vol,                 // 0x11
            R.string.frequency_mini_vol,            // 0x12
            R.string.frequency_amp,                 // 0x13
            R.string.frequency_mini_amp,            // 0x14
            R.string.ac_dc_vol,                     // 0x15
            R.string.ac_dc_mini_vol,                // 0x16
            R.string.ac_dc_amp,                     // 0x17
            R.string.ac_dc_mini_amp,                // 0x18
            R.string.acv_hfr,                       // 0x19
            R.string.ac_mini_vol_hfr,               // 0x1A
            R.string.aca_hfr,                       // 0x1B
            R.string.ac_mini_amp_hfr,               // 0x1C
            R.string.ac_micro_amp,                  // 0x1D
            R.string.dc_micro_amp,                  // 0x1E
            R.string.analog_output_dca,             // 0x1F
            R.string.output_dca_slow_linear_mode,   // 0x20
            R.string.output_dca_fast_linear_mode,   // 0x21
            R.string.output_dca_slow_step_mode,     // 0x22
            R.string.output_dca_fast_step_mode,     // 0x23
            R.string.loop_power,                    // 0x24
            R.string.loop_power_with_250ohm,        // 0x25
            R.string.voltseek,                      // 0x26
            R.string.peak_hold_acv,                 // 0x27
            R.string.peak_hold_ac_mini_vol,         // 0x28
            R.string.peak_hold_aca,                 // 0x29
            R.string.peak_hold_ac_mini_amp,         // 0x2A
            R.string.acv_loz,                       // 0x2B
            R.string.dcv_loz,                       // 0x2C
            R.string.ac_dc_loz,                     // 0x2D
            R.string.acv_loz_hfr,                   // 0x2E
            R.string.frequency_loz,                 // 0x2F
            R.string.acv_loz_peak_hold,             // 0x30
            R.string.battery,                       // 0x31
            R.string.ac_watt,                       // 0x32
            R.string.dc_watt,                       // 0x33
            R.string.power_factor,                  // 0x34
            R.string.flexible_current,              // 0x35
            R.string.flexible_current_hfr,          // 0x36
            R.string.peak_hold_flexible_current,    // 0x37
            R.string.frequency_flexible_current,    // 0x38
            R.string.harmonics_acv,                 // 0x39 harmonics
            R.string.inrush_currnet,                // 0x3A
            R.string.harmonics_aca,                 // 0x3B harmonics
            R.string.inrush_current_flexible_current, // 0x3C
            R.string.harmonics_flexible_current,    // 0x3D harmonics
            R.string.peak_hold_ac_micro_amp,        // 0x3E
            R.string.ac_micro_amp_hfr,              // 0x3F
            R.string.frequency_acv_hfr,             // 0x40
            R.string.frequency_ac_mini_vol_hfr,     // 0x41
            R.string.frequency_aca_hfr,             // 0x42
            R.string.frequency_ac_mini_amp_hfr,     // 0x43
            R.string.frequency_ac_micro_amp_hfr,    // 0x44
            R.string.acv_pv,                        // 0x45
            R.string.dcv_pv,                        // 0x46
            R.string.ac_dc_vol_pv,                  // 0x47
            R.string.acv_pv_hfr,                    // 0x48
            R.string.insulation_resistance,         // 0x49 = 73 (AP0112)
            R.string.earth_bond_resistance          // 0x4A = 74 (AP0112)
    };

    /**
     * Indexed by the 5-bit unit field of a reading, so all 32 entries exist.
     */
    private static final int[] UNIT_RESOURCE = {
            0,                      // 0 no unit
            R.string.vol,           // 1
            R.string.mini_vol,      // 2
            R.string.amp,           // 3
            R.string.mini_amp,      // 4
            R.string.db,            // 5
            R.string.dbm,           // 6
            R.string.nano_fara,     // 7
            R.string.micro_fara,    // 8
            R.string.mini_fara,     // 9
            R.string.giga_ohm,      // 10
            R.string.mega_ohm,      // 11
            R.string.kilo_ohm,      // 12
            R.string.ohm,           // 13
            R.string.percentage,    // 14
            R.string.mega_hz,       // 15
            R.string.kilo_hz,       // 16
            R.string.hz,            // 17
            R.string.celsius,       // 18
            R.string.fahrenheit,    // 19
            R.string.second,        // 20
            R.string.mini_second,   // 21
            R.string.micro_second,  // 22
            R.string.nano_second,   // 23
            R.string.micro_amp,     // 24
            R.string.minute,        // 25
            R.string.kilo_watt,     // 26
            R.string.pf,            // 27 power factor
            R.string.nano_amp,      // 28
            0,                      // 29
            0,                      // 30
            0                       // 31
    };

    /**
     * Indexed by raw reading - 0x6FFFFF, so 0x700000 is index 1 and 0x70000D index 14. 57 entries:
     * 0x6FFFFF to 0x700037.
     */
    private static final int[] READING_WORD_RESOURCE = {
            R.string.please_fit_test_lead_at_the_correct_terminal, // 0 (0x70000D remapped)
            0,                                  // 1  0x700000 blank display
            R.string.full,                      // 2
            R.string.beep,                      // 3
            R.string.apo,                       // 4
            R.string.backlight,                 // 5
            R.string.hazardous,                 // 6
            R.string.on,                        // 7
            R.string.off,                       // 8
            R.string.reset,                     // 9
            R.string.start,                     // 10
            R.string.view,                      // 11
            R.string.pause,                     // 12
            R.string.fuse_is_broken,            // 13
            R.string.please_use_correct_test_lead, // 14 0x70000D
            R.string.default_word,              // 15
            R.string.clear,                     // 16
            R.string.error,                     // 17
            R.string.error_one,                 // 18
            R.string.error_two,                 // 19
            R.string.error_three,               // 20
            R.string.dashes,                    // 21
            R.string.dashes_one,                // 22
            R.string.test,                      // 23
            R.string.dashes_two,                // 24
            R.string.battery,                   // 25
            R.string.dislt,                     // 26
            R.string.noise,                     // 27
            R.string.filter,                    // 28
            R.string.pass,                      // 29
            R.string.null_word,                 // 30
            R.string.zero_twenty_mini_amp,      // 31
            R.string.four_twenty_mini_amp,      // 32
            R.string.rate,                      // 33
            R.string.save,                      // 34
            R.string.load,                      // 35
            R.string.yes,                       // 36
            R.string.send,                      // 37
            R.string.auto_hold,                 // 38
            R.string.auto,                      // 39
            R.string.continuity,                // 40
            R.string.calibration,               // 41
            R.string.version,                   // 42
            R.string.overload,                  // 43
            R.string.full_battery,              // 44
            R.string.half_battery,              // 45
            R.string.low,                       // 46
            R.string.high,                      // 47
            R.string.digit,                     // 48
            R.string.ready,                     // 49
            R.string.disconnect,                // 50
            R.string.out_fara,                  // 51
            R.string.overload_a,                // 52
            R.string.overload_v,                // 53
            R.string.overload_va,               // 54
            R.string.bad,                       // 55
            R.string.temperature                // 56 0x700037
    };

    public static void setReadingInfo() {
        ReadingInfo.APPACMD_FUNCTION_RESOURCE = FUNCTION_RESOURCE;
        ReadingInfo.APPACMD_UNIT_RESOURCE = UNIT_RESOURCE;
        ReadingInfo.APPACMD_READING_WORD_RESOURCE = READING_WORD_RESOURCE;
    }
}
