/*
 * The start: MainActivity under Robolectric with permissions granted, Bluetooth on and stand-in
 * meters advertising (stubs/StandInMeter). It shows the scan list, taps Meter 1, lets
 * readings come, prints what the screen shows and saves a PNG of it.
 * Run: mvn -q test -Dtest=StartApp [-Dmeter.model=6] [-Dmeter.reading=12345] [-Dmeter.output=1250,300]
 *      [-Dmeter.png=screen.png]
 */
package com.sylavo.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MeterLab lab = new MeterLab();
        StandInMeter meter = new StandInMeter("00:11:22:33:44:55", "Meter 1",
                Integer.decode(System.getProperty("meter.model", "6")));
        meter.setReading(2, Integer.parseInt(System.getProperty("meter.reading", "12345")), 1, 3, 0);
        String[] output = System.getProperty("meter.output", "1250,300").split(",");
        meter.setAP6001Output(Integer.parseInt(output[0]), Integer.parseInt(output[1]), true);
        meter.advertise();
        new StandInMeter("00:11:22:33:44:66", "Meter 2", 6).advertise();

        lab.start();
        lab.idle(7500);
        System.out.println("== Scan list ==\n" + lab.screenText());

        lab.tapScanRow(meter.name);
        lab.idle(3000);
        System.out.println("== After tapping " + meter.name + " ==\n" + lab.screenText());

        File png = new File(System.getProperty("meter.png", "target/screen.png")).getAbsoluteFile();
        lab.savePng(png);
        System.out.println("Screen saved to " + png);
    }
}
