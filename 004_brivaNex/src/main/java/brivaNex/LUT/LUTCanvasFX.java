/*
 * Paints a color lookup table as a vertical band on a resizable canvas and lets the user drag its
 * floor, its ceiling or the whole window with the mouse, or pick another table and display flags
 * from a right-click menu. At construction it scans the Resources folder under its own package,
 * either as directories on disk or as entries in the running jar, loading each .lut file and
 * building a nested menu that mirrors the folders. Four flag properties are bound to check items
 * in that menu; each change mutates the current LUT object, drops the cached image and repaints.
 * Mouse drags convert canvas fractions into LUT floor and ceiling values through the zoom range,
 * while draw_floor and draw_ceiling decide where the band is painted, and allow_refresh holds back
 * repaints while both ends change together.
 */
package brivaNex.LUT;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;

public class LUTCanvasFX extends Canvas implements LUTMouseInterface {

    private static final Logger LOGGER = Logger.getLogger(LUTCanvasFX.class.getName());

    /**
     * Obtained in myInit; draw paints through it, so it must be set before the first repaint.
     */
    private GraphicsContext gc;

    /**
     * Chosen on press by getMouseTracking, read on each drag and cleared on release.
     */
    private MouseState mouseState = MouseState.NotTracking;
    /**
     * Fraction of canvas height within which a press grabs an edge; on a 200 px canvas that is 5
     * px.
     */
    private final double edge_tolerance = 0.025;
    /**
     * When false, draw returns without painting, so several setters can run with a single repaint
     * at the end.
     */
    private boolean allow_refresh = true;

    /**
     * Holds either the one-pixel column or the step image sized to the band; set to null whenever
     * colors or flags change so the next draw rebuilds it.
     */
    private WritableImage lutImage; // buffered image of the LUT
    private ContextMenu lutMenu;
    private CheckMenuItem jcbmInvertLUT;
    private CheckMenuItem jcbmTransparentBkgrndLUT;
    private CheckMenuItem jcbmReflectLUT;
    private CheckMenuItem jcbmStepLUT;

    /**
     * LUTs read from resources, keyed by file name without .lut; a later file with the same name
     * replaces an earlier one.
     */
    private HashMap<String, LUTObject> myLUTs = null;

    /**
     * Distance, in canvas fractions, between the pressed point and the grabbed edge or window
     * center, subtracted during drags so the grip does not jump.
     */
    private double offset = 0; 
    /**
     * LUT range shown over the full canvas height; zoom narrows it and reset restores 0..1.
     */
    private double zoom_floor = 0;
    private double zoom_ceiling = 1;

    /**
     * Fractions of canvas height, 0 at the bottom and 1 at the top, between which the band is
     * painted.
     */
    private double draw_floor = 0;
    private double draw_ceiling = 1;

    /**
     * Bound one-way to the Invert check item once the menu is built, so changes go through
     * setInverted; setting a bound JavaFX property directly throws.
     */
    public SimpleBooleanProperty inverted = new SimpleBooleanProperty(false) {
        @Override
        protected void fireValueChangedEvent() { // will only fire when changed from previous value
            super.fireValueChangedEvent();
            // The flag is pushed into the current LUT object in place; that does not change the
            // canvasLUT reference, so its invalidated does not run and the repaint has to happen
            // here.
            LUTCanvasFX.this.lutImage = null;
            LUTCanvasFX.this.getCanvasLUT().setInverted(LUTCanvasFX.this.inverted.get());
            LUTCanvasFX.this.draw();
        }
    };
    /**
     * Private, but exposed through TransparentBkgrndProperty and bound to its check item; its
     * change handler follows the same pattern as inverted.
     */
    private SimpleBooleanProperty transparentBkgrnd = new SimpleBooleanProperty(false) {
        @Override
        protected void fireValueChangedEvent() { // will only fire when changed from previous value
            super.fireValueChangedEvent();
            LUTCanvasFX.this.lutImage = null;
            LUTCanvasFX.this.getCanvasLUT().setTransparentBkgrnd(LUTCanvasFX.this.transparentBkgrnd.get());
            LUTCanvasFX.this.draw();
        }
    };
    /**
     * Bound to the Step check item; besides changing colors, this flag switches draw between the
     * stretched column and the band-sized image.
     */
    public SimpleBooleanProperty stepFunction = new SimpleBooleanProperty(false) {
        @Override
        protected void fireValueChangedEvent() { // will only fire when changed from previous value
            super.fireValueChangedEvent();
            LUTCanvasFX.this.lutImage = null;
            LUTCanvasFX.this.getCanvasLUT().setStepFunction(LUTCanvasFX.this.stepFunction.get());
            LUTCanvasFX.this.draw();
        }
    };
    public SimpleBooleanProperty reflected = new SimpleBooleanProperty(false) {
        @Override
        protected void fireValueChangedEvent() { // will only fire when changed from previous value
            super.fireValueChangedEvent();
            LUTCanvasFX.this.lutImage = null;
            LUTCanvasFX.this.getCanvasLUT().setReflected(LUTCanvasFX.this.reflected.get());
            LUTCanvasFX.this.draw();
        }
    };

    /**
     * setCanvasLUT replaces this with a new object each time, and only that reference change fires
     * invalidated.
     */
    public ObjectProperty<LUTObject> canvasLUT = new SimpleObjectProperty<>(LUTManagerFX.getDefaultLut().deepCopy()) { // the canvas LUT that can get bound
        @Override
        protected void invalidated() { // this triggers when the reference changes not if the reference does not change and some of its properties/methods change
            // A new LUT means new colors, so the cached image is dropped before repainting.
            LUTCanvasFX.this.lutImage = null;
            LUTCanvasFX.this.draw();
            LUTCanvasFX.LOGGER.log(Level.INFO, "canvasLUT.invalidated!");
        }
    };

    /**
     * LUT range selected by the user, kept by the setters within 0..1 with the floor below the
     * ceiling; draw reads draw_floor and draw_ceiling instead, so these listeners only trigger a
     * repaint.
     */
    private final DoubleProperty LUTCeiling = new SimpleDoubleProperty(1) {
        @Override
        protected void invalidated() {
            LUTCanvasFX.this.draw();
        }
    };
    private final DoubleProperty LUTFloor = new SimpleDoubleProperty(0) {
        @Override
        protected void invalidated() {
            LUTCanvasFX.this.draw();
        }
    };

    /**
     * Canvas size changes repaint the band; the three mouse handlers implement dragging and the
     * context menu.
     */
    public LUTCanvasFX() {

        super();
        widthProperty().addListener(event -> draw());

        heightProperty().addListener(event -> draw());

        addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> MouseDragged(event));
                
        addEventHandler(MouseEvent.MOUSE_PRESSED, event -> MousePressed(event));
        
        addEventHandler(MouseEvent.MOUSE_RELEASED, event -> MouseReleased(event));

        // Runs after the field initializers, so the flag properties and canvasLUT exist before
        // loadLUTs binds them.
        myInit();
    }

    private void myInit() {
        // Fetched before loadLUTs and draw, both of which can lead to a repaint.
        gc = getGraphicsContext2D();

        loadLUTs();
        draw();
    }

    /**
     * Walks a directory listing from disk: each .lut file becomes a LUTObject keyed by its name
     * without the extension plus a menu item with id LUT, and every other entry is treated as a
     * folder and recursed into under a submenu. Example: entry "hot.lut" gives the key "hot".
     */
    private void processFileEntries( String resource, Menu aMenu, String[] entries ){
        
        for (String entry : entries) {
            if (entry.endsWith(".lut")) {
                String lutName = entry.substring(0, entry.indexOf(".lut"));
                // Opened through the system class loader, with resource being a path from the
                // classpath root; a missing stream skips the entry and adds no menu item.
                InputStream is = ClassLoader.getSystemResourceAsStream(resource.concat( entry ));
                if (is != null) {
                    myLUTs.put(lutName, new LUTObject(lutName, is));
                    MenuItem aMenuItem = new MenuItem(lutName);
                    aMenuItem.setId("LUT");
                    aMenu.getItems().add(aMenuItem);
                }
            } else {// it is a subdirectory
                Menu newMenu = new Menu(entry);
                // The trailing slash keeps later concatenation of child names correct, e.g.
                // "…/Resources/" plus "Med" gives "…/Resources/Med/".
                String newResource = String.format("%s%s/", resource, entry);
                // Largely the only reason for this is to get at the directory list
                // for resources within .jars are  not enumerated as files or directories

                URL dirURL = getClass().getClassLoader().getResource(newResource);
                try {
                    File dirList = new File(dirURL.toURI());
                    String[] result = dirList.list();
                    // File.list returns null when the path is not a directory, so non-.lut files
                    // are skipped and get no submenu; a folder's submenu is attached only after
                    // its contents are filled.
                    if (result != null) {
                        processFileEntries(newResource, newMenu, result);
                        aMenu.getItems().add(newMenu);
                    }
                } catch (URISyntaxException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Returns the submenu at the end of menuPath under rootMenu, creating each missing level, so
     * the result is never null. Names match case-insensitively, so "Med" and "med" share one
     * submenu. Example: ["Med","Sub"] finds or makes Med, then Sub inside it.
     */
    private Menu getMenu(Menu rootMenu, String[] menuPath ){
        Menu curMenu = rootMenu;
        for (String aMenuPath : menuPath) {
            boolean found = false;
            if (curMenu.getItems() != null) {
                for (MenuItem menuItem : curMenu.getItems()) {
                    // Only Menu items count, so a plain LUT item with the same text is ignored;
                    // with no break, the last matching submenu wins.
                    if (menuItem instanceof Menu) {
                        Menu foundMenu = (Menu) menuItem;
                        if (foundMenu.getText().equalsIgnoreCase(aMenuPath)) {
                            curMenu = foundMenu;
                            found = true;
                        }
                    }
                }
            }
            if (!found) {
                Menu newMenu = new Menu(aMenuPath);
                curMenu.getItems().add(newMenu);
                curMenu = newMenu;
            }

        } // walks down the directory hierarchy to build a nested menu structure
        return curMenu;
    }

    /**
     * Handles jar entry names that already start with resource; they arrive sorted from the
     * TreeSet, so submenus and items appear alphabetically. Directory entries end with "/" and
     * leave an empty name, so only names ending in .lut are loaded.
     */
    private void processJarEntries( String jarDir, String resource, Menu aMenu, TreeSet<String> entries  ){    
        entries.forEach((String entry) -> {
            // Example: "brivaNex/LUT/Resources/Med/hot.lut" becomes path "Med/hot.lut", name
            // "hot.lut" and menu path ["Med"].
            String path = entry.substring(resource.length());
            // Entries are split at the last slash; no slash means the file sits directly under
            // Resources.
            int separator = path.lastIndexOf("/");
            if (separator < 0) { // directly in the resource directory
                if (path.endsWith(".lut")) {
                    String name = path;
                    // A leading slash makes Class.getResource resolve from the classpath root
                    // instead of this class's package.
                    String resourcePath = "/".concat(resource).concat(name);
                    try {
                        InputStream is = getClass().getResource(resourcePath).openStream();
                        if (is != null) {
                            String lutName = name.substring(0, name.indexOf(".lut"));
                            myLUTs.put(lutName, new LUTObject(lutName, is));
                            MenuItem aMenuItem = new MenuItem(lutName);
                            aMenuItem.setId("LUT");
                            aMenu.getItems().add(aMenuItem);
                        } else {
                            LOGGER.log(Level.WARNING, String.format("Error opening Resource  in root: %s", resourcePath));
                        }
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                }
            } else { // in a subdirectory of the resource directory
                String name = path.substring(separator + 1);
                if (name.endsWith(".lut")) {
                    // Keeping the trailing slash is harmless because String.split drops trailing
                    // empty strings: "Med/Sub/" splits to ["Med","Sub"].
                    path = path.substring(0, separator + 1);
                    String[] menuPath = path.split("/");
                    Menu foundMenu = getMenu(aMenu, menuPath);
                    if (foundMenu != null) {
                        int delimitor = name.indexOf(".lut");
                        // A name that is exactly ".lut" gives delimitor 0 and is skipped, since it
                        // would yield an empty LUT name.
                        if (delimitor > 0) {
                            String lutName = name.substring(0, delimitor);

                            // entry is already the full path from the jar root, so only the
                            // leading slash is added.
                            String resourcePath = "/".concat(entry);
                            try {
                                InputStream is = getClass().getResource(resourcePath).openStream();

                                if (is != null) {
                                    myLUTs.put(lutName, new LUTObject(lutName, is));
                                    MenuItem aMenuItem = new MenuItem(lutName);
                                    aMenuItem.setId("LUT");
                                    foundMenu.getItems().add(aMenuItem);
                                } else {
                                    LOGGER.log(Level.WARNING, String.format("Error opening resource: %s", resourcePath));
                                }
                            } catch (IOException ex) {
                                LOGGER.log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            }
        });        
    }

    /**
     * Builds myLUTs and the context menu. The check items, lutMenu and the bindings they drive
     * exist only once this reaches its end, so a logged IOException or URISyntaxException leaves
     * them unset.
     */
    private void loadLUTs() {

        try {
            Menu rootMenu = new Menu();

            myLUTs = new HashMap<String, LUTObject>();

            // Example: package "brivaNex.LUT" gives "brivaNex/LUT/Resources/". The trailing
            // slash matters because entry names are appended to it and matched against it as a
            // prefix.
            String resource = getClass().getPackage()
                    .getName()
                    .replaceAll("\\.", "/")
                    .concat("/Resources/");

            // Resolving the directory itself reveals whether classes run from a folder or from a
            // jar, and the two cases need different listings.
            URL dirURL = getClass().getClassLoader().getResource(resource);

            if ("file".equalsIgnoreCase(dirURL.getProtocol())) { // run in a IDE
                File dirList = new File(dirURL.toURI());
                // processFileEntries recurses through subfolders itself.
                processFileEntries( resource, rootMenu, dirList.list());
                
            } else if ("jar".equalsIgnoreCase(dirURL.getProtocol())) { // run with jar 
                // The path looks like "file:/dir/app.jar!/brivaNex/..."; dropping the first 5
                // characters removes "file:", and everything before "!" is the jar file. It is
                // decoded so "%20" becomes a space.
                String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!")); //strip out only the jar file
                // try-with-resources closes the jar when scanning ends.
                try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"))) {
                    String jarDirectory = jarPath.substring(0,jarPath.lastIndexOf("/"));             
                    Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar
                    // TreeSet sorts names and drops duplicates, giving a stable menu order.
                    TreeSet<String> ts = new TreeSet<>();
                
                    while (entries.hasMoreElements()) { // will have to filter for the resource .lut path
                        String entry = entries.nextElement().getName();
                        // The prefix also matches the Resources directory entry itself; it leaves
                        // an empty path that processJarEntries ignores.
                        if (entry.startsWith(resource)) { // filter according to the path
                            ts.add(entry);
                        }
                    }
                    processJarEntries( jarDirectory, resource, rootMenu, ts);
                }
            }

            lutMenu = new ContextMenu(); 
            // LUT items and folder submenus come first, then a separator and the four flag check
            // items.
            lutMenu.getItems().addAll(rootMenu.getItems());
            
            lutMenu.getItems().add(new SeparatorMenuItem());

            lutMenu.getItems().add(jcbmInvertLUT = new CheckMenuItem("Invert"));
            lutMenu.getItems().add(jcbmTransparentBkgrndLUT = new CheckMenuItem("Transparent-Bkgrnd"));
            lutMenu.getItems().add(jcbmStepLUT = new CheckMenuItem("Step"));
            lutMenu.getItems().add(jcbmReflectLUT = new CheckMenuItem("Reflect"));
            // Must run after the check items are assigned, because the handlers compare items by
            // identity against these fields.
            addContextMenuHandlers(lutMenu);
        } catch (IOException | URISyntaxException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

    }

    /**
     * A plain Canvas is not resizable; returning true lets a layout parent set its size, which the
     * width and height listeners turn into repaints.
     */
    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public double prefWidth(double height) {
        return getWidth();
    }

    @Override
    public double prefHeight(double width) {
        return getHeight();
    }

    /**
     * Handler setup for submenus, recursing into nested ones: only plain items with id LUT get the
     * select action, and nested check items get the same bindings as at the top level except that
     * Invert is bidirectional.
     */
    private void addMenuHandlers( Menu menu){

        menu.getItems().stream().forEach(menuItem -> {
            if (menuItem instanceof Menu) {
                addMenuHandlers((Menu) menuItem);
            } else if (menuItem instanceof CheckMenuItem) {
                CheckMenuItem cmi = (CheckMenuItem)menuItem;
                if (cmi == jcbmInvertLUT) {
                    invertedProperty().bindBidirectional(jcbmInvertLUT.selectedProperty());
                } else if (cmi == jcbmTransparentBkgrndLUT) {
                    TransparentBkgrndProperty().bind(jcbmTransparentBkgrndLUT.selectedProperty());
                } else if (cmi == jcbmStepLUT) {
                    stepFunctionProperty().bind(jcbmStepLUT.selectedProperty());
                } else if (cmi == jcbmReflectLUT) {
                    reflectedProperty().bind(jcbmReflectLUT.selectedProperty());
                }
            } else {
                if ((menuItem != null) && (menuItem.getId().equalsIgnoreCase("LUT"))) {
                    menuItem.setOnAction((ActionEvent e) -> {
                        // The item's text is the LUT name, and the LUT is looked up in
                        // LUTManagerFX, not in myLUTs.
                        MenuItem mi = (MenuItem) e.getSource();
                        String lutName = mi.getText();
                        LUTObject aLUT = LUTManagerFX.getLut(lutName);
                        // Current flags are copied onto the chosen LUT before it is handed to
                        // setCanvasLUT.
                        aLUT.setInverted(invertedProperty().get());
                        aLUT.setTransparentBkgrnd(TransparentBkgrndProperty().get());
                        aLUT.setStepFunction(stepFunctionProperty().get());
                        aLUT.setReflected(reflectedProperty().get());

                        setCanvasLUT(aLUT);

                        lutMenu.hide();
                    });
                }
            }
        });
    }
    
    
    /**
     * Top-level pass over the context menu: submenus go to addMenuHandlers, the four check items
     * drive one-way bindings of the flag properties, and any other item is treated as a LUT
     * choice, which covers .lut files directly under Resources.
     */
    private void addContextMenuHandlers( ContextMenu menu){

        menu.getItems().stream().forEach(menuItem -> {
            if (menuItem instanceof Menu) {// Must be Menu instance of javafx.scene.control.Menu, since javafx.scene.control.ContextMenu isn't a subclass
                addMenuHandlers((Menu) menuItem); // both are instances of javafx.scene.control.MenuItem
            } else if (menuItem instanceof CheckMenuItem) { // one-way bindings from the check boxes
                CheckMenuItem cmi = (CheckMenuItem)menuItem;
                if (cmi == jcbmInvertLUT) {
                    // After this bind, inverted follows the check item, so setInverted works by
                    // selecting the check item.
                    invertedProperty().bind(jcbmInvertLUT.selectedProperty());
                } else if (cmi == jcbmTransparentBkgrndLUT) {
                    TransparentBkgrndProperty().bind(jcbmTransparentBkgrndLUT.selectedProperty());
                } else if (cmi == jcbmStepLUT) {
                    stepFunctionProperty().bind(jcbmStepLUT.selectedProperty());
                } else if (cmi == jcbmReflectLUT) {
                    reflectedProperty().bind(jcbmReflectLUT.selectedProperty());
                }
            } else if (menuItem != null) {
                menuItem.setOnAction((ActionEvent e) -> {
                    MenuItem mi = (MenuItem) e.getSource();
                    String lutName = mi.getText();
                    LUTObject aLUT = LUTManagerFX.getLut(lutName);
                    aLUT.setInverted(invertedProperty().get());
                    aLUT.setTransparentBkgrnd(TransparentBkgrndProperty().get());
                    aLUT.setStepFunction(stepFunctionProperty().get());
                    aLUT.setReflected(reflectedProperty().get());

                    setCanvasLUT(aLUT);

                    lutMenu.hide();
                });
            }
        });
    }
    
    /**
     * One pixel wide with one row per LUT entry, row i holding theLUT[i]; draw stretches it over
     * the band, so entry 0 lands at the top.
     */
    private WritableImage getLUTImage() {
        int[] theLUT = getCanvasLUT().getLUT();
        WritableImage _lutImage = new WritableImage(1, theLUT.length); //1 pixel wide
        for (int i = 0; i < theLUT.length; i++) {
            _lutImage.getPixelWriter().setArgb(0, i, theLUT[i]);
        }
        return _lutImage;
    }

    /**
     * Builds an image exactly the size of the band, each row taking entry floor(h / newY *
     * length). Example: 256 entries and newY 100 give entry 128 for row 50 and entry 253 for row
     * 99, so the index never reaches length. Logs at INFO for every row.
     */
    private WritableImage getScaledLUTImage(int _newX, int _newY) {
        int[] theLUT = getCanvasLUT().getLUT();
        LOGGER.log(Level.INFO, String.format("newX=%d, newY=%d", _newX, _newY));
        WritableImage _lutImage = new WritableImage(_newX, _newY);
        double maxColors = (double) theLUT.length;

        for (int h = 0; h < _newY; h++) {
            double ratio = (double) h / (double) _newY;
            int newIndex = (int) Math.floor(ratio * maxColors);
            LOGGER.log(Level.INFO, String.format("ratio: %.2f, newIndex= %d", ratio, newIndex));
            for (int x = 0; x < _newX; x++) {
                _lutImage.getPixelWriter().setArgb(x, h, theLUT[newIndex]);
            }
        }
        return _lutImage;
    }

    /**
     * Paints nothing while allow_refresh is false. Example: height 200, draw_floor 0.25 and
     * draw_ceiling 0.75 give start 50, stop 150 and a band 100 px tall; the area outside stays
     * cleared.
     */
    private void draw() {

        if (allow_refresh) {
            double width = getWidth();
            double height = getHeight();

            gc.clearRect(0, 0, width, height);

            double starting_position = ((1 - draw_ceiling) * height);
            double stopping_position = ((1 - draw_floor) * height);

            int nWidth = (int) width;
            int nHeight = (int) (stopping_position - starting_position);

            // Step mode draws an unscaled image built for this band, so each LUT entry becomes a
            // solid stripe; a zero-sized band falls through to the stretched path.
            if (getStepFunction() && (nWidth > 0) && (nHeight > 0)) {
                // rebuild the scaled image when its size no longer matches the drawing area
                lutImage = (lutImage == null || lutImage.getHeight() != nHeight || lutImage.getWidth() != nWidth ? getScaledLUTImage(nWidth, nHeight) : lutImage);
                gc.drawImage(lutImage, 0, starting_position);
            } else {
                // The cached image is reused whatever its shape; toggling the step flag sets it to
                // null, so switching step mode off rebuilds the single column.
                lutImage = (lutImage != null ? lutImage : getLUTImage());
                gc.drawImage(lutImage, 0, starting_position, width, stopping_position - starting_position);
            }
        }
    }

    /**
     * Sets the check item rather than the bound property; the property's change handler then
     * updates the LUT and repaints. Needs loadLUTs to have created the check item.
     */
    public void setInverted(boolean _inverted) {
        jcbmInvertLUT.setSelected(_inverted);
    }

    public boolean getInverted() {
        return inverted.get();
    }

    public SimpleBooleanProperty invertedProperty() {
        return inverted;
    }
    
    /**
     * Same route as setInverted, through the check item.
     */
    public void setTransparentBkgrnd(boolean value) {
        jcbmTransparentBkgrndLUT.setSelected(value);
    }
    public boolean getTransparentBkgrnd(){
        return transparentBkgrnd.get();
    }    
    public SimpleBooleanProperty TransparentBkgrndProperty() {
        return transparentBkgrnd;
    }
    
    public void setStepFunction(boolean _stepFunction) {
        jcbmStepLUT.setSelected(_stepFunction);
    }

    public boolean getStepFunction() {
        return stepFunction.get();
    }

    public SimpleBooleanProperty stepFunctionProperty() {
        return stepFunction;
    }

    public void setReflected(boolean _reflected) {
        jcbmReflectLUT.setSelected(_reflected);
    }

    public void getReflected() {
        reflected.get();
    }

    public SimpleBooleanProperty reflectedProperty() {
        return reflected;
    }

    public ObjectProperty<LUTObject> getCanvasLUTProperty() {
        return canvasLUT;
    }

    /**
     * Repaints with the current state; changes made to the LUT object in place do not trigger a
     * repaint on their own.
     */
    public void refresh() {
        draw();
    }

    public LUTObject getCanvasLUT() {
        return canvasLUT.get();
    }

    /**
     * The flags come from the check items, and the previous true floor and ceiling carry over.
     */
    public void setCanvasLUT(LUTObject aLUTObject) {
        LUTObject oldLUT = getCanvasLUT();
        LUTObject newLUT = aLUTObject.deepCopy();

        newLUT.setInverted(jcbmInvertLUT.isSelected());
        newLUT.setReflected(jcbmReflectLUT.isSelected());
        newLUT.setStepFunction(jcbmStepLUT.isSelected());
        newLUT.setTransparentBkgrnd(jcbmTransparentBkgrndLUT.isSelected());

        newLUT.getTrueCeiling().set(oldLUT.getTrueCeiling().doubleValue()); // preserve any true ceiling/floor 
        newLUT.getTrueFloor().set(oldLUT.getTrueFloor().doubleValue());

        // Setting a new reference fires canvasLUT's invalidated, which drops the cached image and
        // repaints.
        getCanvasLUTProperty().set(newLUT);

        LOGGER.log(Level.INFO, String.format("setCanvasLUT(%s)", aLUTObject.getName()));
    }

    /**
     * Sets the LUT and then turns Invert on; if Invert was already on, no change fires and the LUT
     * keeps the flag it got from the check item in setCanvasLUT.
     */
    public void setCanvasLUT4PETCT(LUTObject aLUTObject) {
        this.setCanvasLUT(aLUTObject);

        jcbmInvertLUT.setSelected(true);
    }

    // the draw_floor and draw_ceiling are the floor and ceiling for the painted LUT scale on the canvas
    public double getLUTCeiling() {
        return LUTCeiling.doubleValue();
    }

    public void setLUTCeiling(double aLUTCeiling) {
        // keep the ceiling above the floor and at most 1
        if (aLUTCeiling < getLUTFloor()) {
            // Example: floor 0.5 and a request of 0.3 give 0.51.
            aLUTCeiling = getLUTFloor() + 0.01;
        }
        // Applied after the floor check, so a floor of 0.995 still caps the ceiling at 1.
        if (aLUTCeiling > 1) {
            aLUTCeiling = 1;
        }
        LUTCeiling.set(aLUTCeiling);
    }

    public DoubleProperty getLUTCeilingProperty() {
        return LUTCeiling;
    }

    public double getLUTFloor() {
        return LUTFloor.doubleValue();
    }

    /**
     * Mirror of setLUTCeiling: a value above the ceiling becomes ceiling - 0.01 and one below 0
     * becomes 0; e.g. ceiling 0.4 and a request of 0.6 give 0.39. Each setter checks against the
     * other's current value, so the order matters when both move.
     */
    public void setLUTFloor(double aLUTFloor) {
        if (aLUTFloor > getLUTCeiling()) {
            aLUTFloor = getLUTCeiling() - 0.01;
        }
        if (aLUTFloor < 0) {
            aLUTFloor = 0;
        }
        LUTFloor.set(aLUTFloor);
    }

    public DoubleProperty getLUTFloorProperty() {
        return LUTFloor;
    }

    //*** FX Listeners ***//////////////////////////////////////////////////////
    private void MouseDragged(MouseEvent t) {
        // Drags outside the canvas are ignored rather than clamped, so an edge stays where the
        // pointer left.
        if (t.getY() < 0.0 || t.getY() > getHeight()) {
            return;
        }

        double yPos = getScaledYCoord(t); // get the percentage position on the LUT

        // the offset keeps the drag relative to the position of the original click
        switch (mouseState) {
            case AdjustingCeiling: {
                yPos -= offset;
                getScene().setCursor(Cursor.S_RESIZE);
                // Maps the canvas fraction into the zoom range. Example: zoom 0.2..0.6 and yPos
                // 0.5 give a ceiling of 0.4.
                double new_ceiling = yPos * (zoom_ceiling - zoom_floor) + zoom_floor;
                // The painted ceiling may not drop below the painted floor, so the band never
                // turns over.
                draw_ceiling = Math.max(yPos, draw_floor);
                setLUTCeiling(new_ceiling);
                break;
            }

            case AdjustingFloor: {
                yPos -= offset;
                getScene().setCursor(Cursor.N_RESIZE);
                double new_floor = yPos * (zoom_ceiling - zoom_floor) + zoom_floor;
                draw_floor = Math.min(yPos, draw_ceiling);
                setLUTFloor(new_floor);
                break;
            }
            case Moving: {
                yPos -= offset;
                double half_window = (draw_ceiling - draw_floor) / 2.;
                // The window moves only while it fits entirely within the canvas; past an edge it
                // stays put.
                if (((yPos + half_window) <= 1) && ((yPos - half_window) >= 0)) {
                    allow_refresh = false; // don't display changes until both floor and ceiling adjusted
                    draw_floor = yPos - half_window;
                    draw_ceiling = yPos + half_window;
                    // Both ends use the same mapping as edge drags, so the window width in LUT
                    // units stays fixed during a move.
                    double new_floor = (draw_floor * (zoom_ceiling - zoom_floor) + zoom_floor);
                    double new_ceiling = (draw_ceiling * (zoom_ceiling - zoom_floor) + zoom_floor);
                    setLUTFloor(new_floor);
                    setLUTCeiling(new_ceiling);
                    allow_refresh = true;
                    getScene().setCursor(Cursor.HAND);
                    draw();
                }
                break;
            }
            default:
                break;
        }

    }
    
    private void MousePressed(MouseEvent t) {
        // Right-click stops any tracking and opens the menu at the pointer.
        if (t.isSecondaryButtonDown()) {
            getScene().setCursor(Cursor.DEFAULT);
            mouseState = MouseState.NotTracking;
            lutMenu.show(getScene().getWindow(), t.getScreenX(), t.getScreenY());
        } else {
            mouseState = getMouseTracking(t);
        }
    }

    private void MouseReleased(MouseEvent t) {
        mouseState = MouseState.NotTracking;
        offset = 0;
        getScene().setCursor(Cursor.DEFAULT);
    }

    /**
     * Example: height 200 and y 50 give 0.75.
     */
    private double getScaledYCoord(MouseEvent t) {
        double yPos = t.getY();
        yPos = 1 - (yPos / getHeight()); // flip so bottom to top is the direction of increasing range
        return yPos;
    }

    private boolean withinLimits(double position, double target, double tolerance) {
        return Math.abs(position - target) < tolerance;
    }

    /**
     * Classifies a press against the band. The floor is tested before the ceiling, so when the
     * band is narrower than the tolerance a press near both grabs the floor. Example: floor 0.25
     * and a press at 0.26 give AdjustingFloor with offset 0.01; dragging to 0.40 then puts the
     * floor at 0.39.
     */
    private MouseState getMouseTracking(MouseEvent t) {
        double yPos = getScaledYCoord(t);
        if (withinLimits(yPos, draw_floor, edge_tolerance)) {
            offset = yPos - draw_floor; // offset for the original drag start
            return MouseState.AdjustingFloor;
        } else if (withinLimits(yPos, draw_ceiling, edge_tolerance)) {
            offset = yPos - draw_ceiling;
            return MouseState.AdjustingCeiling;
        }
        if (((yPos < draw_ceiling) && (yPos > draw_floor))) {
            // Offset from the window center. Example: floor 0.25, ceiling 0.75 and a press at 0.6
            // give offset 0.1.
            offset = yPos - (((draw_ceiling - draw_floor) / 2.) + draw_floor);
            return MouseState.Moving;
        }
        offset = 0;
        return MouseState.NotTracking;
    }

    /**
     * Returns zoom to the full 0..1 range and sets floor and ceiling for both painting and the LUT
     * range; a null leaves that end unchanged. The floor is set first, so it is clamped against
     * the current ceiling.
     */
    public void force_reset(Double _floor, Double _ceiling) { // allow null values for floor or ceiling to continue

        allow_refresh = false; // don't display changes until both floor and ceiling adjusted

        zoom_floor = 0;
        zoom_ceiling = 1;

        if (_floor != null) {
            setLUTFloor(draw_floor = _floor);
        }
        if (_ceiling != null) {
            setLUTCeiling(draw_ceiling = _ceiling);
        }

        allow_refresh = true;
        draw();
    }

    // resets the LUT to its full range
    public void reset() {
        allow_refresh = false; // don't display changes until both floor and ceiling adjusted

        // Floor goes to 0 before the ceiling goes to 1, so neither setter clamps against the old
        // values.
        draw_floor = zoom_floor = 0;
        setLUTFloor(0);

        draw_ceiling = zoom_ceiling = 1;
        setLUTCeiling(1);

        allow_refresh = true;
        // The cached image is dropped because a step image was sized for the old band.
        lutImage = null;
        draw();
    }

    // stretches the current floor/ceiling window over the whole canvas
    public void zoom() {
        allow_refresh = false; // don't display changes until both floor and ceiling adjusted
        // The current LUT range becomes the zoom range and the band fills the canvas, so later
        // drags map the full canvas height onto that range. Example: with floor 0.3 and ceiling
        // 0.5, after zoom the canvas midpoint means 0.4.
        zoom_floor = getLUTFloor();

        zoom_ceiling = getLUTCeiling();

        draw_floor = 0.;
        draw_ceiling = 1.;

        allow_refresh = true;
        lutImage = null;
        draw();
    }
}
