/*
 * Checks that a population input curve can be scaled to a measured curve and integrated, and that
 * the resizer interpolates a volume linearly and by nearest neighbour.
 */
package brivaNex.quant;

import static org.junit.jupiter.api.Assertions.*;

import Interfaces.OneVariableFunction;
import ScientificCurves.Curve;
import brivaNex.Resizer;
import org.junit.jupiter.api.Test;

class CurveToolsTest {

    @Test
    void populationCurveScaledToMeasuredCurveAndIntegrated() {
        InputFunction input = InputFunctionFactory.getInputFunction("PT");
        Curve pop = input.getPopulationCurve(InputFunction.TIME_SCALE.MINUTES);
        OneVariableFunction popFx = input.getPopulationFunction(InputFunction.TIME_SCALE.MINUTES);
        // The same sample of the seconds curve must sit at 60 times its minutes x value.
        assertEquals(60d * pop.xValueAt(10), input.getPopulationCurve(InputFunction.TIME_SCALE.SECONDS).xValueAt(10), 1e-9);

        // A measured curve at 2.5 times the population curve from 2 min on.
        Curve measured = new Curve();
        // Samples at 2, 7, ..., 57 min, each 2.5 times the population function.
        for (double t = 2; t <= 60; t += 5) {
            measured.addPoint(t, 2.5 * popFx.value(t));
        }
        Curve scaled = input.getScaledCurve(pop, measured);
        assertEquals(2.5 * pop.yValueAt(3), scaled.yValueAt(3), 1e-9);

        input.setIntegrationPrecision(0.0167);
        double area = input.IntegrateFunction(input.getScaledCurveAsFunction(pop, measured), 0d, 60d);
        // The model's exact integral over 0..60 min is 1189.84.
        assertEquals(2.5 * 1189.84, area, 0.03 * 2.5 * 1189.84);
    }

    @Test
    void resizerResamplesVolume() {
        float[][][] src = new float[2][2][2];
        for (int z = 0; z < 2; z++) {
            for (int y = 0; y < 2; y++) {
                src[z][y][1] = 10f;
            }
        }
        // Source samples sit at 0 and 1 on each axis; the middle target sample at 0.75 falls
        // between them.
        double[] s = {0, 1}, d = {0, 0.75, 1};
        float[][][] lin = Resizer.resizeVolume(src, s, s, s, d, d, d, Resizer.INTERPOLATOR.Linear);
        float[][][] nn = Resizer.resizeVolume(src, s, s, s, d, d, d, Resizer.INTERPOLATOR.NearestNeighbor);
        // Along x the values go from 0 to 10, so linear interpolation at 0.75 gives 7.5.
        assertEquals(7.5f, lin[1][1][1], 1e-5);
        // Position 0.75 is closest to source sample 1, which holds 10.
        assertEquals(10f, nn[1][1][1], 1e-5);
        // Target x = 0 maps onto source x = 0, which is 0.
        assertEquals(0f, nn[2][2][0], 1e-5);
    }
}
