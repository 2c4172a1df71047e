package brivaNex.LUT;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;

/**
 * A named table of packed RGB ints, with inverted, reflected and inverted-reflected variants built
 * at construction. getLUT uses the display flags to choose among them.
 */
public class LUTObject {

	private static final Logger LOGGER = Logger.getLogger(LUTObject.class.getName());
	private String name = null;
	private int[] Lut = null;
	private int[] invLut = null;
	private int[] reflectedLut = null;
	private int[] invReflectedLut = null;
	/**
	 * true Pixel value of the <b>floor</b> of the LUT.
	 */
	private SimpleDoubleProperty trueFloor = new SimpleDoubleProperty(0.0);
	/**
	 * true Pixel value of the <b>ceiling</b> of the LUT.
	 */
	private SimpleDoubleProperty trueCeiling = new SimpleDoubleProperty(100.0);
	private SimpleBooleanProperty inverted = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty transparentBkgrnd = new SimpleBooleanProperty(false);    //Make the background (last) LUT entry transparent if true
	private SimpleBooleanProperty stepFunction = new SimpleBooleanProperty(false); //Draw the LUT as a step function if true
	private SimpleBooleanProperty reflected = new SimpleBooleanProperty(false);

	private float[] colorComponents = new float[4];
	private Color bkgrnd;

	public LUTObject(String theName) {
		name = theName;

		// These listeners only log the changes.
		trueFloor.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			LOGGER.log(Level.INFO, String.format("trueFloor changed from %.2f to %.2f", oldValue.doubleValue(), newValue.doubleValue()));
		});
		trueCeiling.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			LOGGER.log(Level.INFO, String.format("trueCeiling changed from %.2f to %.2f", oldValue.doubleValue(), newValue.doubleValue()));

		});
	}

	public LUTObject(String theName, int[] theLut) {
		this(theName);
		Lut = theLut;
		invLut = invertLut();
		reflectedLut = reflectedLut();
		// invReflectedLut reads invLut, so invertLut must run first. The table must not be empty,
		// or reflectedLut fails on a negative array size.
		invReflectedLut = invReflectedLut();
	}

	/**
	 * Reads big-endian 32-bit ints until the stream ends. The end-of-stream IOException is the
	 * normal exit and the only place the tables are built. An empty stream leaves every table
	 * null, and a trailing partial int is dropped. The stream is not closed here.
	 */
	public LUTObject(String theName, InputStream is) {
		this(theName);

		if (is != null) {
			ArrayList<Integer> lutEntries = new ArrayList<>();
			try {
				DataInputStream dis = new DataInputStream(is);
				// read entries until the end of the stream
				while (true) {
					lutEntries.add(dis.readInt());
				}
			} catch (IOException e) {
				if (lutEntries.size() > 0) {
					Lut = new int[lutEntries.size()];
					for (int i = 0; i < lutEntries.size(); i++) {
						Lut[i] = lutEntries.get(i);
					}
					invLut = invertLut();
					reflectedLut = reflectedLut();
					invReflectedLut = invReflectedLut();
				}
			}

		}

	}

	///////////// Public Methods /////////////
	public LUTObject deepCopy() {
		// Only the name and table are copied. The flags, trueFloor and trueCeiling start again at
		// their defaults.
		String newName = name;
		int[] newLut = new int[Lut.length];
		System.arraycopy(Lut, 0, newLut, 0, Lut.length);
		return new LUTObject(newName, newLut);

	}

	/**
	 * Sets {@code trueFloor} to 0 and {@code trueCeiling} to 100.
	 */
	public void reset() {
		trueFloor.set(0D);
		trueCeiling.set(100D);
	}

	/**
	 * {@code trueFloor} is the pixel value corresponding to the floor of the
	 * LUT.
	 *
	 * @return the {@code trueFloor} property
	 */
	public SimpleDoubleProperty getTrueFloor() {
		return trueFloor;
	}

	/**
	 * {@code trueCeiling} is the pixel value corresponding to the ceiling of
	 * the LUT.
	 *
	 * @return the {@code trueCeiling} property
	 */
	public SimpleDoubleProperty getTrueCeiling() {
		return trueCeiling;
	}

	/**
	 * Method to query whether the values of the canvasLUT are inverted
	 * presentation.
	 *
	 * @return a {@code boolean} true if values of canvasLUT are inverted
	 * presentation
	 */
	public boolean getInverted() {
		return inverted.getValue();
	}

	/**
	 * Sets whether the values of the canvasLUT are inverted.
	 *
	 * @param value a {@code boolean} true if inversion is requested
	 */
	public void setInverted(boolean value) {
		inverted.setValue(value);
	}

	public SimpleBooleanProperty getInvertedProperty() {
		return inverted;
	}

	/**
	 * Entry i takes entry length-1-i, e.g. [a,b,c] becomes [c,b,a].
	 */
	private int[] invertLut() {
		int iLut[] = new int[Lut.length];

		for (int i = 0; i < Lut.length; i++) {
			iLut[i] = Lut[Lut.length - i - 1];
		}

		return iLut;
	}

	/**
	 * Method to query whether the alpha channel of the cavas background is set
	 * transparent
	 *
	 * @return a {@code boolean}
	 */
	public boolean getTransparentBkgrnd() {
		return transparentBkgrnd.getValue();
	}

	/**
	 * Method to set whether the alpha channel of the cavas background is set
	 * transparent
	 *
	 * @param value a {@code boolean} true if the alpha channel of the canvas
	 * background should be set transparent
	 */
	public void setTransparentBkgrnd(boolean value) {
		transparentBkgrnd.setValue(value);
	}

	public SimpleBooleanProperty getTransparentBkgrndProperty() {
		return transparentBkgrnd;
	}

	/**
	 * Method to query whether the presentation LUT is drawn as a step function
	 *
	 * @return a {@code boolean} true if drawing as a step function
	 */
	public boolean getStepFunction() {
		return stepFunction.getValue();
	}

	/**
	 * Method to set whether the presentation LUT is drawn as a step function
	 *
	 * @param value a {@code boolean} true if drawing as a step function
	 */
	public void setStepFunction(boolean value) {
		stepFunction.setValue(value);
	}

	public SimpleBooleanProperty getStepFunctionProperty() {
		return stepFunction;
	}

	/**
	 * Method to query whether the values of the canvasLUT are presented as full
	 * range i.e. reflected
	 *
	 * @return a {@code boolean} true if full range reflected presentation
	 */
	public boolean getReflected() {
		return reflected.getValue();
	}

	/**
	 * Method to set whether the values of the canvasLUT are presented as full
	 * range i.e. reflected
	 *
	 * @param value a {@code boolean} true if full range reflected presentation
	 */
	public void setReflected(boolean value) {
		reflected.setValue(value);
	}

	public SimpleBooleanProperty getReflectedProperty() {
		return reflected;
	}

	/**
	 * Mirrors the table about its last entry, giving length 2n-1: [a,b,c] becomes [a,b,c,b,a].
	 */
	private int[] reflectedLut() {
		int rLut[] = new int[Lut.length * 2 - 1];

		for (int i = 0; i < Lut.length; i++) {
			rLut[i] = Lut[i];
			rLut[rLut.length - 1 - i] = Lut[i];
		}
		return rLut;
	}

	private int[] invReflectedLut() {
		int irLut[] = new int[invLut.length * 2 - 1];

		for (int i = 0; i < invLut.length; i++) {
			irLut[i] = invLut[i];
			irLut[irLut.length - 1 - i] = invLut[i];
		}
		return irLut;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the stored array of the chosen variant, not a copy. Its last entry is rewritten on
	 * every call with full or zero alpha according to transparentBkgrnd, and that change stays in
	 * the stored array. Fails if no table was loaded.
	 */
	public int[] getLUT() {

		int[] Lut2Return = (getInverted() ? (getReflected() ? invReflectedLut : invLut) : (getReflected() ? reflectedLut : Lut));
		// set the alpha of the background (last) LUT entry
		bkgrnd = new Color(Lut2Return[Lut2Return.length - 1]);
		// Color(int) ignores the top byte, so only RGB is read back before the alpha is set.
		bkgrnd.getColorComponents(colorComponents);
		Lut2Return[Lut2Return.length - 1] = (new Color(colorComponents[0], colorComponents[1], colorComponents[2], (getTransparentBkgrnd() ? 0.0f : 1.0f)).getRGB());

		return Lut2Return;
	}

}
