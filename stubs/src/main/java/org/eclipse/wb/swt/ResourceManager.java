package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.FrameworkUtil;

/**
 * Stand-in for WindowBuilder's ResourceManager, which no registry serves: it holds only the members
 * the workbench calls. Images, colours and fonts are created once, kept for the life of the
 * application and shared by every caller, so callers must not dispose them.
 */
public class ResourceManager {

  private static final Map<String, Image> images = new HashMap<>();
  private static final Map<String, Color> colors = new HashMap<>();
  private static final Map<String, Font> fonts = new HashMap<>();

  /**
   * The image at a path inside a bundle; outside OSGi, as in plain tests, the path is looked up on
   * the class path. Null when the path names no image.
   */
  public static Image getPluginImage(String plugin, String path) {
    return images.computeIfAbsent(plugin + '/' + path, key -> {
      URL url = FrameworkUtil.getBundle(ResourceManager.class) == null
          ? ResourceManager.class.getClassLoader().getResource(path)
          : Platform.getBundle(plugin).getEntry(path);
      if (url == null) {
        return null;
      }
      try (InputStream in = url.openStream()) {
        return new Image(Display.getCurrent(), in);
      } catch (IOException e) {
        return null;
      }
    });
  }

  public static Color getColor(int r, int g, int b) {
    // This stub makes the colour without a Display; WindowBuilder's own creates it on the current
    // Display.
    return colors.computeIfAbsent(r + "," + g + "," + b, key -> new Color(r, g, b));
  }

  public static Font getFont(String name, int size, int style) {
    return fonts.computeIfAbsent(name + '|' + size + '|' + style,
        key -> new Font(Display.getCurrent(), name, size, style));
  }
}
