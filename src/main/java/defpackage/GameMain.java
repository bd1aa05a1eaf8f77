/*
 * Runs a phone game as a full-screen Canvas whose own thread drives a loop of about ten frames per
 * second. The loop feeds key and pointer input to the controller and the active screen, lets them
 * consume pendingLines, paints everything into an off-screen buffer, and paint() then copies that
 * buffer to the display. The key and pointer callbacks run on the UI thread and only set the
 * volatile fields the loop reads. Shared static state covers settings kept as flat key/value
 * vectors and saved to a record store, an image cache, an outbound message queue that starts a
 * PacketStream worker, and a stack of script lines with levels. Resources are decoded with
 * chainXorBytes before they are parsed.
 */
package defpackage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMain extends Canvas implements Runnable {
   public static LoginMenu   mainScreen;
   public static Font        font;
   public static int         fontHeight;
   public static GameMain    instance;
   public static Displayable currentDisplayable;
   public static Graphics    graphics;
   /**
    * Fixed at 240 by 320 in the constructor, not read from the device; the back buffer and every
    * clip reset use these sizes.
    */
   public static int         screenWidth;
   public static int         screenHeight;
   public static int         displayHeight;
   /**
    * Pixel width of the one sample character measured in the constructor.
    */
   public static int         wideCharWidth;
   /**
    * Incremented once per loop pass; input is ignored until it is above zero, and it picks
    * animation frames.
    */
   public static volatile int frameCount;
   public static MIDlet      midlet;
   public static Display     display;
   /**
    * May end in a "#tag" suffix, which enqueueMessage passes to parseTagged to choose host and
    * sound lists.
    */
   public static String      cityId;
   public static int         sessionKey;

   public GameMain(MIDlet midlet, Display display) {
      // hourOfDay is read from a GMT+8 calendar only here, so it stays fixed for the life of the
      // canvas.
      this.calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
      hourOfDay = this.calendar.get(Calendar.HOUR_OF_DAY);
      this.setFullScreenMode(true);
      settings = new Vector();
      tempSettings = new Vector();
      GameMain.midlet = midlet;
      GameMain.display = display;
      instance = this;
      currentDisplayable = this;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = font.getHeight();
      screenWidth = 240;
      screenHeight = 320;
      wideCharWidth = font.stringWidth("\u4e2d");
      displayHeight = screenHeight;
      imageCache = new Hashtable();
      messages = new Vector();
      stateStack = new Stack();
      random = new Random();
      pendingAcks = new Vector();
      // -1000 is the sentinel for "no key waiting"; the run loop skips the controller key call
      // while it holds.
      lastKey = -1000;
      viewState = 3;
      // All drawing goes to this buffer through the static graphics field, and paint() only copies
      // it to the screen.
      buffer = Image.createImage(screenWidth, screenHeight);
      graphics = buffer.getGraphics();
      (new Thread(this)).start();
   }

   /**
    * Screen shake waits shakeFrames paints, then runs for shakeDuration paints. On each of those
    * it undoes the last offset and applies a new random one from -3 to 3, since nextInt() % 4 can
    * be negative. On the last paint the offset drops to zero with no new translate.
    */
   public final void paint(Graphics g) {
      if(shakeFrames > 0) {
         --shakeFrames;
      } else if(shakeDuration > 0) {
         --shakeDuration;
         g.translate(-shakeX, -shakeY);
         shakeX = random.nextInt() % 4;
         shakeY = random.nextInt() % 4;
         if(shakeDuration != 0) {
            g.translate(shakeX, shakeY);
         } else {
            shakeX = 0;
            shakeY = 0;
         }
      }

      // pointerAnim is set to 0 by pointerPressed, so three paints draw frames 0, 1 and 2 of the
      // 12-pixel "click" strip around the tap. Its starting value of 1000 keeps the effect off
      // before the first tap.
      if(pointerAnim < 3) {
         graphics.setClip(pointerX - 6, pointerY - 6, 12, 12);
         graphics.drawImage(loadImage("click"), pointerX - 6 - pointerAnim * 12, pointerY - 6, Graphics.TOP | Graphics.LEFT);
         ++pointerAnim;
      }

      if(buffer != null) {
         g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

   }

   public final void keyPressed(int key) {
      // Input is dropped while the loading indicator runs (loadingProgress zero or above), before
      // the first frame, or while inputLocked is set.
      if(loadingProgress < 0 && frameCount > 0 && !inputLocked) {
         lastKey = key;
         keyHeld = true;
         // Star starts a hold timer that the run loop advances each frame while keyHeld stays
         // true; any other key sets the timer to -1.
         if(key == Canvas.KEY_STAR) {
            keyHoldTime = 1;
         } else {
            keyHoldTime = -1;
         }

         if(mapKeyAction(key) == Canvas.LEFT) {
            leftHeld = true;
         }

         if(mapKeyAction(key) == Canvas.RIGHT) {
            rightHeld = true;
         }

      }
   }

   /**
    * Held flags clear even when input is locked, so a key released during loading does not stay
    * held.
    */
   public final void keyReleased(int key) {
      keyHeld = false;
      leftHeld = false;
      rightHeld = false;
      if(key == Canvas.KEY_STAR) {
         // A short star press (timer 1 to 9) goes to the CombatView when one is active, otherwise
         // to the controller. A hold reaching 14 frames was already handled and reset to -1 by the
         // run loop, and 10 to 13 do nothing.
         if(keyHoldTime < 10 && keyHoldTime > 0) {
            if(activeScreen instanceof CombatView) {
               activeScreen.handleKey(Canvas.KEY_STAR);
            } else {
               controller.handleKey(Canvas.KEY_STAR);
            }
         }

         keyHoldTime = -1;
      }

   }

   public final void pointerPressed(int x, int y) {
      if(loadingProgress < 0 && frameCount > 0 && !inputLocked) {
         // Each press makes a fresh array. dragPos points at that same array, so the loop can
         // replace pointerPos with a handler's result while dragPos still marks a held pointer.
         pointerPos = new int[2];
         pointerPos[0] = x;
         pointerPos[1] = y;
         pointerX = x;
         pointerY = y;
         dragPos = pointerPos;
         keyHeld = true;
         pointerHold = 0;
         // A press counts as a double tap only when it lands within 5 pixels of the last anchor
         // and pointerIdle is 10 frames or fewer. For example, (100,100) followed five frames
         // later by (103,102) sets doubleTap and keeps the old anchor. Any other press moves the
         // anchor and restarts the idle count.
         if(Math.abs(pointerPos[0] - lastPointer[0]) > 5 || Math.abs(pointerPos[1] - lastPointer[1]) > 5 || pointerIdle > 10) {
            lastPointer[0] = pointerPos[0];
            lastPointer[1] = pointerPos[1];
            doubleTap = false;
            pointerIdle = 0;
         } else {
            doubleTap = true;
         }

         pointerAnim = 0;
      }
   }

   public final void pointerReleased(int x, int y) {
      keyHeld = false;
      dragPos = null;
      // Handles the star from the on-screen keypad. handleMenuTap set pendingKeyCode and a timer
      // of 1, so lifting the pointer before 10 frames counts as a short press.
      if(pendingKeyCode == Canvas.KEY_STAR) {
         if(keyHoldTime < 10 && keyHoldTime > 0) {
            if(activeScreen instanceof CombatView) {
               activeScreen.handleKey(Canvas.KEY_STAR);
            } else {
               controller.handleKey(Canvas.KEY_STAR);
            }
         }

         pendingKeyCode = -1;
         keyHoldTime = -1;
      }

   }

   /**
    * Edges are inclusive, so a width w accepts w + 1 pixels; for example x = 0 and w = 60 accept
    * positions 0 through 60.
    */
   public static boolean inRect(int[] position, int x, int y, int w, int h) {
      return position[0] >= x && position[0] <= x + w && position[1] >= y && position[1] <= y + h;
   }

   public static boolean inLeftSoftKey(int[] position) {
      // A 60 by 30 box starting fontHeight + 4 pixels above screenHeight, at the left edge; the
      // right soft key mirrors it at screenWidth - 60.
      return inRect(position, 0, screenHeight - fontHeight - 4, 60, 30);
   }

   public static boolean inRightSoftKey(int[] position) {
      return inRect(position, screenWidth - 60, screenHeight - fontHeight - 4, 60, 30);
   }

   // Buttons sit below the screen area in two rows of six.
   public static boolean handleMenuTap(Widget overlay) {
      // Index 10 is the star and 11 the pound in keypadCodes. Star lands at column 10 % 6 = 4, x =
      // 160, and the second row, y = screenHeight + 30. A hit clears pointerPos so the tap is not
      // handled again this frame. Expects pointerPos to be non-null.
      for(int index = 0; index < keypadCodes.length; ++index) {
         int xPos = index % 6 * 40;
         int yPos = index >= 6?30:0;
         if(inRect(pointerPos, xPos, screenHeight + yPos, 40, 30)) {
            int key = keypadCodes[index];
            // Star only arms the hold timer, pound goes to the controller, and every other key
            // goes to the overlay widget.
            if(index == 10) {
               pendingKeyCode = key;
               keyHoldTime = 1;
            } else if(index == 11) {
               controller.handleKey(key);
            } else {
               overlay.handleKey(key);
            }

            pointerPos = null;
            return true;
         }
      }

      return false;
   }

   public static void setScreen(Displayable next) {
      display.setCurrent(next);
      currentDisplayable = next;
   }

   /**
    * Writes each settings pair as "key:value" and a newline in UTF-8 into record 1. Loading splits
    * each line at the first colon, so keys must not contain a colon and neither part may contain a
    * newline. Returns false on every path.
    */
   public static boolean saveRecords() {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("settings", true);
         byte[] data = new byte[0];

         for(int i = 0; i < settings.size(); i += 2) {
            // The whole byte array is copied again for each line, so cost grows with the square of
            // the settings size.
            String line = new StringBuffer().append((String)settings.elementAt(i)).append(":").append((String)settings.elementAt(i + 1)).toString();
            byte[] lineBytes = line.getBytes("UTF-8");
            byte[] joined = new byte[data.length + lineBytes.length + 1];
            System.arraycopy(data, 0, joined, 0, data.length);
            System.arraycopy(lineBytes, 0, joined, data.length, lineBytes.length);
            joined[joined.length - 1] = '\n';
            data = joined;
         }

         // A new store gets its first record, which has id 1; later saves overwrite that same
         // record.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }

         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception e) {
         e.printStackTrace();
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ce) {
         }
      }

      return false;
   }

   /**
    * Reads record 1 back into settings through putSetting, so a saved value replaces any value
    * already in memory, such as a default from loadStrings.
    */
   public static void loadRecords() {
      try {
         RecordStore store = null;
         if(settings == null) {
            settings = new Vector();
         }

         store = RecordStore.openRecordStore("settings", true);
         if(store.getNumRecords() > 0) {
            byte[] data = store.getRecord(1);

            int start = 0;
            // Only bytes before a newline form a line. Empty lines are skipped, and trailing bytes
            // with no newline are ignored.
            for(int i = 0; i < data.length; ++i) {
               if(data[i] == '\n') {
                  if(i > start) {
                     byte[] segment = new byte[i - start];
                     System.arraycopy(data, start, segment, 0, segment.length);
                     String line = new String(segment, "UTF-8");
                     int colon = line.indexOf(":");
                     // A line with no colon makes substring throw, and the outer catch quietly
                     // ends loading with earlier lines already applied.
                     putSetting(line.substring(0, colon), line.substring(colon + 1));
                  }

                  start = i + 1;
               }
            }
         }

         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }

         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }

         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }
      } catch (Exception e) {
      }

   }

   /**
    * Keys sit at even indexes with each value just after; lookup is a linear scan and returns null
    * when the key is absent.
    */
   public static String getSetting(String key) {
      for(int i = 0; i < settings.size(); i += 2) {
         if(key.equals(settings.elementAt(i))) {
            return (String)settings.elementAt(i + 1);
         }
      }

      return null;
   }

   public static String getTempSetting(String key) {
      for(int i = 0; i < tempSettings.size(); i += 2) {
         if(key.equals(tempSettings.elementAt(i))) {
            return (String)tempSettings.elementAt(i + 1);
         }
      }

      return null;
   }

   /**
    * An existing key keeps its position and only its value changes; a new pair goes at the end,
    * which sets the order saveRecords writes.
    */
   public static void putSetting(String key, String value) {
      int i;
      for(i = 0; i < settings.size(); i += 2) {
         if(key.equals(settings.elementAt(i))) {
            settings.setElementAt(value, i + 1);
            return;
         }
      }

      settings.addElement(key);

      settings.addElement(value);
   }

   public static void putTempSetting(String key, String value) {
      int i;
      for(i = 0; i < tempSettings.size(); i += 2) {
         if(key.equals(tempSettings.elementAt(i))) {
            tempSettings.setElementAt(value, i + 1);
            return;
         }
      }

      tempSettings.addElement(key);

      tempSettings.addElement(value);
   }

   public static void removeTempSetting(String key) {
      for(int i = 0; i < tempSettings.size(); i += 2) {
         if(key.equals(tempSettings.elementAt(i))) {
            // The value is removed first so index i still points at the key for the second
            // removal.
            tempSettings.removeElementAt(i + 1);
            tempSettings.removeElementAt(i);
            return;
         }
      }

   }

   /**
    * Reads the whole class-path resource in 128-byte chunks. Returns null on any exception,
    * including a missing resource, for which getResourceAsStream gives null.
    */
   public static byte[] readResource(String path) {
      try {
         byte[] chunk = new byte[128];
         InputStream input = instance.getClass().getResourceAsStream(path);
         ByteArrayOutputStream output = new ByteArrayOutputStream();

         int len = 0;
         while((len = input.read(chunk)) != -1) {
            output.write(chunk, 0, len);
         }

         input.close();
         return output.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Decodes /t/str.dat, then reads it as newline-separated UTF-8 lines grouped into sections that
    * each end at an empty line. The sections fill faceNames, iconNames, itemNames and sceneNames
    * in turn, and the fifth holds key/value default settings. Lines after the last empty line are
    * never stored. A missing resource throws out to run's handler.
    */
   private static void loadStrings() throws Exception {
      byte[] data = readResource("/t/str.dat");
      chainXorBytes(data, (byte)(data.length & 0xff));
      int pos = 0;
      Vector entries = new Vector();
      int section = 0;

      while(pos < data.length) {
         int end;
         for(end = pos; end < data.length && data[end] != '\n'; ++end) {
            ;
         }

         if(end == pos) {
            ++pos;
            if(section == 0) {
               // Generated "face" names for RichInputForm.faceCount are appended after the face
               // names read from the file.
               for(int i = 0; i < RichInputForm.faceCount; ++i) {
                  entries.addElement("face" + i);
               }

               faceNames = new String[entries.size()];
               entries.copyInto(faceNames);
            } else if(section == 1) {
               iconNames = new String[entries.size()];
               entries.copyInto(iconNames);
            } else if(section == 2) {
               // Adds 28 slots named by number after the file's item names. With 51 entries from
               // the file, slots 51 to 78 get "0" to "27", which lines up with drawItemSlot using
               // a second sheet from index 51.
               itemNames = new String[entries.size() + 28];
               entries.copyInto(itemNames);

               for(int i = entries.size(); i < itemNames.length; ++i) {
                  itemNames[i] = "" + (i - 51);
               }
            } else if(section == 3) {
               sceneNames = new String[entries.size()];
               entries.copyInto(sceneNames);
            } else if(section == 4) {
               // Alternate lines are key and value. loadRecords runs afterwards, so saved settings
               // override these defaults.
               for(int i = 0; i < entries.size(); i += 2) {
                  putSetting((String)entries.elementAt(i), (String)entries.elementAt(i + 1));
               }
            }

            entries.removeAllElements();
            ++section;
         } else {
            byte[] line = new byte[end - pos];
            System.arraycopy(data, pos, line, 0, line.length);
            entries.addElement(new String(line, "UTF-8"));
            pos = end + 1;
         }
      }

   }

   /**
    * Decodes with the resource length as the seed, the same key xorBytes would use. Returns null
    * if the image is missing or cannot be built.
    */
   public static Image loadImage(String name) {
      try {
         byte[] data = readResource("/csys/" + name + ".png");
         chainXorBytes(data, (byte)(data.length & 0xff));
         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         return null;
      }
   }

   public static Image getImage(String name) {
      Image image = (Image)imageCache.get(name);
      // Only successful loads are cached, so a missing image is looked up again on every call;
      // entries are never evicted.
      if(image == null && (image = loadImage(name)) != null) {
         imageCache.put(name, image);
      }

      return image;
   }

   /**
    * recentData holds name and byte[] pairs from oldest to newest. The scan starts at the newest
    * pair, and a hit is moved to the end so it becomes the most recent.
    */
   public static byte[] getCachedBytes(String name) {
      for(int i = recentData.size() - 2; i >= 0; i -= 2) {
         if(name.equals(recentData.elementAt(i))) {
            byte[] cached = (byte[])recentData.elementAt(i + 1);
            String key = (String)recentData.elementAt(i);
            recentData.removeElementAt(i + 1);
            recentData.removeElementAt(i);
            recentData.addElement(key);
            recentData.addElement(cached);
            return cached;
         }
      }

      return null;
   }

   public static void saveMapCache() {
      // Above 16 elements (8 pairs), the oldest pair is dropped; only one pair goes per call.
      if(recentData.size() > 16) {
         recentData.removeElementAt(1);
         recentData.removeElementAt(0);
      }

      StringBuffer buffer = new StringBuffer();
      boolean found = false;

      int i;
      // pendingMapData replaces the stored bytes under pendingMapKey when the key is present. Each
      // key already cached is listed with a comma after it.
      for(i = 0; i < recentData.size(); i += 2) {
         String key = (String)recentData.elementAt(i);
         if(key.equals(pendingMapKey)) {
            found = true;
            recentData.setElementAt(pendingMapData, i + 1);
         }

         buffer.append(key).append(",");
      }

      // A new key is appended as the newest pair and listed last, with no trailing comma.
      if(!found) {
         recentData.addElement(pendingMapKey);
         recentData.addElement(pendingMapData);
         buffer.append(pendingMapKey);
      }

      String maxStr = getSetting("#maps");
      if(maxStr == null) {
         maxStr = "60";
      }

      // Sends "#maps", the limit from the "#maps" setting (default "60"), and the key list, then
      // clears the pending pair. Expects both pending fields to be set.
      enqueueMessage("#maps " + maxStr + " " + buffer.toString());
      pendingMapKey = null;
      pendingMapData = null;
   }

   /**
    * The "ico" sheet has 9 cells per row, 16 pixels each, with a 1-pixel inset. Index 20 is column
    * 2, row 2, so the sheet is drawn at x - 31, y - 31. With useFace, indexes from 38 up use the
    * 18-pixel "face" strip at idx - 38, and negative indexes draw nothing. The left edge of the
    * clip is kept from the caller's clip, and the full-screen clip is restored afterwards.
    */
   public final void drawIcon(Graphics g, int x, int y, int idx, boolean useFace) {
      int clipX = g.getClipX();
      int clipW = g.getClipWidth();
      if(clipX < x) {
         clipX = x;
      }

      Image img;
      if(useFace) {
         if(idx > -1) {
            if(idx < 38) {
               g.setClip(clipX + 1, y + 1, 16 - (clipX - x), 16 >= clipW + clipX - x?clipW + clipX - x:16);
               img = getImage("ico");
               g.drawImage(img, x - idx % 9 * 16 + 1, y - idx / 9 * 16 + 1, Graphics.TOP | Graphics.LEFT);
            } else {
               g.setClip(clipX, y, 18 - (clipX - x), 18 >= clipW + clipX - x?clipW + clipX - x:18);
               img = getImage("face");
               g.drawImage(img, x - (idx - 38) * 18, y, Graphics.TOP | Graphics.LEFT);
            }
         }
      } else {
         g.setClip(clipX + 1, y + 1, 16 - (clipX - x), 16 >= clipW + clipX - x?clipW + clipX - x:16);
         img = getImage("ico");
         g.drawImage(img, x - idx % 9 * 16 + 1, y - idx / 9 * 16 + 1, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws 9-pixel cell idx of the "arrow" strip, clipped from the caller's left clip edge; unlike
    * drawIcon, it does not restore the full-screen clip.
    */
   public final void drawMiniIcon(Graphics g, int x, int y, int idx) {
      int clipX = g.getClipX();
      int clipW = g.getClipWidth();
      if(clipX < x) {
         clipX = x;
      }

      g.setClip(clipX, y, 9, 9 >= clipW + clipX - x?clipW + clipX - x:9);
      g.drawImage(getImage("arrow"), clipX - idx * 9, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * -1 marks an empty slot. The 18-pixel cell is clipped to the window starting at clipLeft and
    * clipWidth wide. At x = clipLeft - 5 the clip starts at clipLeft and is 13 pixels wide. At x =
    * clipLeft + clipWidth - 10 it is 10 pixels wide.
    */
   public final void drawItemSlot(Graphics g, int x, int y, int idx, int clipLeft, int clipWidth) {
      if(idx == -1) {
         return;
      }

      int slotStartX = 18;
      int actualX = x;
      if(x < clipLeft) {
         slotStartX = x + 18 - clipLeft;
         if(slotStartX < 0) {
            slotStartX = 0;
         }

         actualX = clipLeft;
      }

      if(x > clipLeft + clipWidth - 18) {
         slotStartX = clipLeft + clipWidth - x;
      }

      String imgKey;
      // Indexes from 51 up come from the "item2" sheet, counted again from zero.
      if(idx >= 51) {
         idx -= 51;
         imgKey = "item2";
      } else {
         imgKey = "item";
      }

      g.setClip(actualX, y, slotStartX, 18);
      g.drawImage(getImage(imgKey), x - idx * 18, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws 7 by 11 cell idx of the "snum" strip, trimmed on the left by the caller's clip, then
    * restores the full-screen clip.
    */
   public final void drawTinyIcon(Graphics g, int x, int y, int idx) {
      int clipX = g.getClipX();
      if(clipX < x) {
         clipX = x;
      }

      g.setClip(clipX, y, 7 - (clipX - x), 11);
      g.drawImage(getImage("snum"), x - idx * 7, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Called with x = screenWidth and y = 35. At progress 60, loading1 is drawn at 180 and slides
    * left as progress grows. The 26-pixel loading2 animation sits at (152, 15) and takes its frame
    * from frameCount % 4. The bar at (221, 45) is clipped to progress * 4 = 240 pixels.
    */
   private void drawLoading(Graphics g, int x, int y, int progress) {
      drawTiledBackground(g, "tou7", 0, y - 10, screenWidth, 32);
      x -= progress;
      g.setClip(0, 0, screenWidth, screenHeight);
      Image img = getImage("loading1");
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
      img = getImage("loading2");
      x -= 28;
      y -= 20;
      g.setClip(x, y, 26, 42);
      g.drawImage(img, x - frameCount % 4 * 26, y, Graphics.TOP | Graphics.LEFT);
      img = getImage("loading3");
      x += 69;
      y += 30;
      g.setClip(x, y, progress * 4, 4);
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * With both labels and combined set, one full-width panel holds both; otherwise each label gets
    * its own panel sized to its text, 18 pixels wider when it has an icon. An icon index of -1
    * means no icon.
    */
   public final void drawSoftLabels(Graphics g, String leftText, String rightText, boolean combined) {
      int offset;
      if(leftText != null && rightText != null && combined) {
         instance.drawPanel(g, 3, screenHeight - fontHeight - 6, screenWidth - 6, fontHeight + 4, 1);
         offset = 0;
         if(leftIconIndex > -1) {
            drawIcon(g, 8, screenHeight - 21, leftIconIndex, false);
            offset = 18;
         }

         // Black text one pixel down and right, then white over it, gives a drop shadow.
         g.setColor(0);
         g.drawString(leftText, 9 + offset, screenHeight - fontHeight - 3 + 1, Graphics.TOP | Graphics.LEFT);
         g.setColor(0xffffff);
         g.drawString(leftText, 8 + offset, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
         int rightW = font.stringWidth(rightText);
         if(rightIconIndex > -1) {
            drawIcon(g, screenWidth - 8 + 1 - rightW - 18, screenHeight - 21, rightIconIndex, false);
         }

         g.setColor(0);
         g.drawString(rightText, screenWidth - 8 + 1, screenHeight - fontHeight - 3 + 1, Graphics.TOP | Graphics.RIGHT);
         g.setColor(0xffffff);
         g.drawString(rightText, screenWidth - 8, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.RIGHT);
         return;
      }

      if(leftText != null) {
         offset = font.stringWidth(leftText);
         if(leftIconIndex > -1) {
            instance.drawPanel(g, 3, screenHeight - fontHeight - 6, offset + 10 + 18, fontHeight + 4, 1);
         } else {
            instance.drawPanel(g, 3, screenHeight - fontHeight - 6, offset + 10, fontHeight + 4, 1);
         }

         offset = 0;
         if(leftIconIndex > -1) {
            drawIcon(g, 8, screenHeight - 21, leftIconIndex, false);
            offset = 18;
         }

         g.setColor(0);
         g.drawString(leftText, 9 + offset, screenHeight - fontHeight - 3 + 1, Graphics.TOP | Graphics.LEFT);
         g.setColor(0xffffff);
         g.drawString(leftText, 8 + offset, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
      }

      if(rightText != null) {
         offset = font.stringWidth(rightText);
         if(rightIconIndex > -1) {
            instance.drawPanel(g, screenWidth - offset - 13 - 18, screenHeight - fontHeight - 6, offset + 10 + 18, fontHeight + 4, 1);
         } else {
            instance.drawPanel(g, screenWidth - offset - 13, screenHeight - fontHeight - 6, offset + 10, fontHeight + 4, 1);
         }

         if(rightIconIndex > -1) {
            drawIcon(g, screenWidth - 8 + 1 - offset - 18, screenHeight - 21, rightIconIndex, false);
         }

         g.setColor(0);
         g.drawString(rightText, screenWidth - offset - 8 + 1, screenHeight - fontHeight - 3 + 1, Graphics.TOP | Graphics.LEFT);
         g.setColor(0xffffff);
         g.drawString(rightText, screenWidth - offset - 8, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Fills whole 32-pixel bands, then a band of height % 32; height 40 gives one full band and an
    * 8-pixel band. The image is drawn 2 pixels up and repeated at 176 and 352 when the screen is
    * wider than those. The full-screen clip is restored afterwards.
    */
   public final void drawTiledBackground(Graphics g, String resourceKey, int x, int y, int width, int height) {
      int rows = height / 32;

      for(int row = 0; row < rows; ++row) {
         g.setClip(x, y, width, 32);
         g.drawImage(getImage(resourceKey), x, y - 2, Graphics.TOP | Graphics.LEFT);
         if(screenWidth > 176) {
            g.drawImage(getImage(resourceKey), x + 176, y - 2, Graphics.TOP | Graphics.LEFT);
         }

         if(screenWidth > 352) {
            g.drawImage(getImage(resourceKey), x + 352, y - 2, Graphics.TOP | Graphics.LEFT);
         }

         y += 32;
      }

      if(height % 32 != 0) {
         int clipH = height % 32;
         g.setClip(x, y, width, clipH);
         g.drawImage(getImage(resourceKey), x, y - 2, Graphics.TOP | Graphics.LEFT);
         if(screenWidth > 176) {
            g.drawImage(getImage(resourceKey), x + 176, y - 2, Graphics.TOP | Graphics.LEFT);
         }

         if(screenWidth > 352) {
            g.drawImage(getImage(resourceKey), x + 352, y - 2, Graphics.TOP | Graphics.LEFT);
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Grows the box by 2 pixels on each side. Variant 10 uses a flat dark fill and every other
    * variant the tiled "menu" image. The frame comes from mframe3 to mframe5: corner, horizontal
    * edge and vertical edge. Each is drawn as is and rotated 180 degrees for the opposite side.
    * The frame images must load, since their sizes are read directly.
    */
   public final void drawPanel(Graphics g, int x, int y, int width, int height, int variant) {
      x -= 2;
      width += 4;
      g.setClip(x, y, width, height);
      if(variant == 10) {
         g.setColor(0x1f2224);
         g.fillRect(x + 2, y + 2, width - 4, height - 4);
      } else {
         this.fillTiled(g, "menu", x, y, width, height);
      }

      Image[] images = new Image[3];

      for(int i = 0; i < 3; ++i) {
         images[i] = getImage("mframe"+(i+3));
      }

      g.setClip(x + 5, 0, width - 10, screenHeight);

      int k;
      // One extra tile is drawn so a partial tile covers the remainder, and the clip keeps 5
      // pixels clear at each end for the corners.
      for(k = 0; k < width / images[1].getWidth() + 1; ++k) {
         g.drawImage(images[1], x + k * images[1].getWidth(), y, Graphics.TOP | Graphics.LEFT);
         drawRegion(g, images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), Sprite.TRANS_ROT180, x + k * images[1].getWidth(), y + height, Graphics.BOTTOM | Graphics.LEFT);
      }

      // Variant 2 runs the side edges to the bottom and, further down, leaves out both bottom
      // corners, giving a panel with no bottom corners.
      if(variant == 2) {
         g.setClip(0, y + 5, screenWidth, height - 5);
      } else {
         g.setClip(0, y + 5, screenWidth, height - 10);
      }

      for(k = 0; k < height / images[2].getHeight() + 1; ++k) {
         g.drawImage(images[2], x, y + k * images[2].getHeight(), Graphics.TOP | Graphics.LEFT);
         drawRegion(g, images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), Sprite.TRANS_ROT180, x + width, y + k * images[2].getHeight(), Graphics.TOP | Graphics.RIGHT);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      drawRegion(g, images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
      drawRegion(g, images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
      if(variant != 2) {
         drawRegion(g, images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
         drawRegion(g, images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
      }

   }

   /**
    * Draws nothing if the image is missing. The clip it sets is left in place for the caller.
    */
   public final void fillTiled(Graphics g, String resourceKey, int x, int y, int width, int height) {
      Image tile = getImage(resourceKey);
      if(tile != null) {
         int tileW = tile.getWidth();
         int tileH = tile.getHeight();
         int cols = width / tileW;
         int rows = height / tileH;

         g.setClip(x, y, width, height);

         // The inclusive bounds add one more column and row, so partial tiles at the right and
         // bottom are covered, and the clip trims them.
         for(int col = 0; col <= cols; ++col) {
            for(int row = 0; row <= rows; ++row) {
               g.drawImage(tile, x + col * tileW, y + row * tileH, Graphics.TOP | Graphics.LEFT);
            }
         }

      }
   }

   public final void drawFramedBox(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      this.fillTiled(g, "menu", x, y, width, height);
      g.setColor(0xc5b9f0);
      // drawRect covers width + 1 pixels, so width - 1 keeps the outline inside the box.
      g.drawRect(x, y, width - 1, height - 1);
   }

   public static void drawRegion(Graphics g, Image src, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
      g.drawRegion(src, srcX, srcY, width, height, transform, destX, destY, anchor);
   }

   public final void drawBackPanel(Graphics g, int x, int y) {
      g.setClip(x, y, 144, 98);
      g.drawImage(getImage("fback"), x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws from the second 32-pixel row of "fmenu". Most pages take the 30-pixel cell pageIdx *
    * 30. Page 4 takes the cell at 90, and page 3 a 58-pixel cell starting at 121.
    */
   public final void drawMenuButton(Graphics g, int x, int y, int pageIdx) {
      if(pageIdx == 3) {
         g.setClip(x - 29, y, 58, 16);
         g.drawImage(getImage("fmenu"), x - 120 - 30, y - 32, Graphics.TOP | Graphics.LEFT);
      } else if(pageIdx == 4) {
         g.setClip(x - 15, y, 30, 16);
         g.drawImage(getImage("fmenu"), x - (pageIdx - 1) * 30 - 15, y - 32, Graphics.TOP | Graphics.LEFT);
      } else {
         g.setClip(x - 15, y, 30, 16);
         g.drawImage(getImage("fmenu"), x - pageIdx * 30 - 15, y - 32, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * "num" has 8 by 11 cells and row picks the 11-pixel row. With pad, the text is right-aligned:
    * pad 5 and "42" shift x by 24.
    */
   public final void drawNumber(Graphics g, int x, int y, String str, int row, int pad) {
      Image digits = getImage("num");
      if(pad > 0) {
         x += (pad - str.length()) * 8;
      }

      int idx;
      char ch;
      for(idx = 0; idx < str.length(); ++idx) {
         ch = str.charAt(idx);
         g.setClip(x, y, 8, 11);
         // '-' uses cell 10, '+' and ':' both use cell 11, and any other non-digit leaves an empty
         // gap.
         if(ch < '0' || ch > '9') {
            if(ch == '-') {
               g.drawImage(digits, x - 80, y - 11 * row, Graphics.TOP | Graphics.LEFT);
            } else if(ch == '+') {
               g.drawImage(digits, x - 88, y - 11 * row, Graphics.TOP | Graphics.LEFT);
            } else if(ch == ':') {
               g.drawImage(digits, x - 88, y - 11 * row, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            g.drawImage(digits, x - 8 * (ch - '0'), y - 11 * row, Graphics.TOP | Graphics.LEFT);
         }

         // Glyphs advance 7 pixels on an 8-pixel cell, so neighbours overlap by one pixel.
         x += 7;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Clips to one text line at y and leaves that clip set.
    */
   public static void drawColoredText(Graphics g, int x, int y, String str, int rgb, int anchor) {
      g.setClip(0, y, screenWidth, fontHeight);
      g.setColor(rgb);
      g.drawString(str, x, y, anchor);
   }

   /**
    * Returns the sprite's frame width even when draw is false, so callers can measure first, and
    * returns 0 when loadEntry finds nothing. With targetWidth 40 and a 20 by 16 frame, it draws at
    * x + 10 and y + 16 + 4, centred across the width and within 24 pixels vertically. y is always
    * shifted down by frameHeight before drawClipped.
    */
   public static int drawInlineSprite(Graphics g, int x, int y, String code, int clipLeft, int clipWidth, boolean draw, int targetWidth) {
      SpriteSheet sprite = ButtonFactory.loadEntry(code);
      if(sprite != null) {
         if(draw) {
            if(targetWidth != 0) {
               sprite.drawClipped(g, x + (targetWidth - sprite.frameWidth) / 2, y + sprite.frameHeight + (sprite.frameHeight <= 24?(24 - sprite.frameHeight) / 2:0), 0, frameCount, clipLeft, clipWidth);
            } else {
               sprite.drawClipped(g, x, y + sprite.frameHeight, 0, frameCount, clipLeft, clipWidth);
            }
         }

         return sprite.frameWidth;
      } else {
         return 0;
      }
   }

   /**
    * Finds tagName, with "_" added if missing, and reads up to the next '#' searched from two
    * characters past the match. Tokens are split on '|', and the first character picks the list:
    * 's' for sound and 'h' for host. For "x#c1_hA|sB#d" and tag "#c1", hostNames becomes {"A"} and
    * soundNames {"B"}. Both arrays are replaced only when the tag is found. An empty token makes
    * charAt throw.
    */
   public final boolean parseTagged(String data, String tagName) {
      if(!tagName.endsWith("_")) {
         tagName = tagName + "_";
      }

      int idx = data.indexOf(tagName);
      if(idx < 0) {
         return false;
      } else {
         int next = data.indexOf("#", idx + 2);
         if(next < 0) {
            next = data.length();
         }

         String section = data.substring(idx + tagName.length(), next);
         Vector soundList = new Vector();
         Vector hostList = new Vector();
         // Uses the instance tokenizer, so any tokenizing already under way on this instance is
         // overwritten.
         this.setTokens(section, 0, "|");

         String entry;
         while((entry = this.nextToken()) != null) {
            char kind = entry.charAt(0);
            entry = entry.substring(1);
            if(kind == 's') {
               soundList.addElement(entry);
            } else if(kind == 'h') {
               hostList.addElement(entry);
            }
         }

         hostNames = new String[hostList.size()];
         hostList.copyInto(hostNames);
         soundNames = new String[soundList.size()];
         soundList.copyInto(soundNames);
         return true;
      }
   }

   /**
    * The first character routes the message. 27 sends the rest to pendingLines for local handling.
    * 28 looks up a cached value. '~' and '`' send the rest with the loading indicator started at
    * 60 or 201. Anything else is queued as it stands. An empty message makes charAt throw.
    */
   public static void enqueueMessage(String message) {
      char kind = message.charAt(0);
      if(kind == 27) {
         if(message.length() > 1) {
            pendingLines.addElement(message.substring(1));
         }

      } else {
         // A key found in temp or persistent settings is answered locally without sending;
         // otherwise "cache key" is queued.
         if(kind == 28) {
            String key = message.substring(1);
            String value;
            if((value = getTempSetting(key)) == null) {
               value = getSetting(key);
            }

            if(value != null) {
               pendingLines.addElement(value);
               return;
            }

            messages.addElement("cache " + message.substring(1));
            loadingProgress = 60;
         } else if(kind == '~') {
            messages.addElement(message.substring(1));
            loadingProgress = 60;
         } else if(kind == '`') {
            messages.addElement(message.substring(1));
            loadingProgress = 201;
         } else {
            messages.addElement(message);
         }

         // Starts a worker only when none is running. When cityId carries a "#" suffix,
         // parseTagged first refreshes the host and sound lists from "newproxy"; a worker is
         // started whether or not the tag is found.
         if(worker == null && messages.size() > 0) {
            String proxyData = getSetting("newproxy");
            int hashPos;
            if(cityId != null && (hashPos = cityId.indexOf("#")) > 0) {
               String tag = cityId.substring(hashPos);
               if(instance.parseTagged(proxyData, tag)) {
                  (worker = new PacketStream()).start();
                  return;
               }
            }

            (worker = new PacketStream()).start();
         }

      }
   }

   /**
    * Builds menu markup with one entry per channel. Each command starts with char 27, the same
    * prefix enqueueMessage sends to pendingLines, and includes the channel index after "chn".
    */
   public static String describeChannels() {
      String channelStr = "<menu(c:[1]|[2])>";

      for(int i = 0; i < channelOpen.length; ++i) {
        channelStr = new StringBuffer().append(channelStr).append("|[\u001bchn").append(i).append("]").
        	append(CommandHandler.channelList.tabNames[i]).append(channelOpen[i]?"":"").append("\u0018z").toString();
      }

      return channelStr;
   }

   /**
    * Only a stored "0" closes a channel, so a missing setting leaves it open. channelOpen must
    * already be allocated.
    */
   public static void loadChannels() {
      for(int i = 0; i < channelOpen.length; ++i) {
         if("0".equals(getSetting(new StringBuffer().append("channelopen").append(i).toString()))) {
            channelOpen[i] = false;
         } else {
            channelOpen[i] = true;
         }
      }

   }

   /**
    * Writes every channel as "1" or "0" and then persists all settings, not only these keys.
    */
   public static void saveChannels() {
      for(int i = 0; i < channelOpen.length; ++i) {
         putSetting(new StringBuffer().append("channelopen").append(i).toString(), channelOpen[i]?"1":"0");
      }

      saveRecords();
   }

   /**
    * Each mode entry shows modeLabels[i][0], then label 1 when enabled or label 2 when not. run
    * stores the result as the temp setting "fModeSet".
    */
   public final String describeModes() {
      String modeStr = "<menu(c:[1]|[2])>";

      for(int i = 0; i < modeEnabled.length; ++i) {
         modeStr = modeStr + "|[\u001b" + "fmode" + i + "]" +
        		 modeLabels[i][0] + (modeEnabled[i]?new StringBuffer().append("").append(modeLabels[i][1]).toString():new StringBuffer().append("").append(modeLabels[i][2]).toString()) + "\u0018z";
      }

      return modeStr;
   }

   /**
    * A stored "0" turns a mode off. With nothing stored, mode 0 defaults off and the other modes
    * default on.
    */
   private static void loadModes() {
      for(int i = 0; i < modeEnabled.length; ++i) {
         if("0".equals(getSetting("fModeOpen" + i))) {
            modeEnabled[i] = false;
         } else if(i == 0 && getSetting("fModeOpen0") == null) {
            modeEnabled[0] = false;
         } else {
            modeEnabled[i] = true;
         }
      }
   }

   public static void saveModes() {
	   for(int i = 0; i < modeEnabled.length; ++i) {
		   putSetting(new StringBuffer().append("fModeOpen").
			   append(i).toString(), modeEnabled[i]?"1":"0");
	   }
	   saveRecords();
   }

   /**
    * Four black copies offset by one pixel give an outline under the white text.
    */
   public static void drawOutlinedText(Graphics g, int x, int y, String s, int anchor) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.drawString(s, x - 1, y, anchor);
      g.drawString(s, x + 1, y, anchor);
      g.drawString(s, x, y - 1, anchor);
      g.drawString(s, x, y + 1, anchor);
      g.setColor(0xffffff);
      g.drawString(s, x, y, anchor);
      g.setFont(font);
   }

   /**
    * Start-up order matters. The splash shows for a second. Strings load before records so saved
    * settings override defaults, and modes load after records. The controller exists before the
    * first screen. Any exception restarts this method on a new thread; only setting stopped ends
    * the MIDlet.
    */
   public final void run() {
      try {
        graphics.drawImage(loadImage("first"), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        repaint();
        serviceRepaints();
        Thread.sleep(1000L);
        loadStrings();
        loadRecords();
        graphics.setFont(font);
        loadModes();
        putTempSetting("fModeSet", this.describeModes());
        String restored;
        if((restored = getSetting("setting")) != null) {
           networkMode = Integer.parseInt(restored);
        }

        controller = new CommandHandler();
        // With no saved user, "<pmg>" is queued for the first screen to handle.
        if(getSetting("usr") == null) {
           pendingLines.addElement("<pmg>");
        }

        mainScreen = new LoginMenu();
        activeScreen = mainScreen;

        while(!stopped) {
           long delay;
           // pointerIdle stops at 21, above the double-tap limit of 10, so it cannot grow without
           // bound.
           if(pointerIdle <= 20) {
              ++pointerIdle;
           }

           if(dragPos != null) {
              ++pointerHold;
           } else {
              pointerHold = 0;
           }

           // A star hold reaching 14 frames, about 1.4 seconds at the 100 ms pace, toggles fire
           // mode in combat or hides others elsewhere, and queues a line. The timer then goes to
           // -1 so the release is not also read as a short press.
           if(keyHoldTime > 0) {
              if(keyHeld) {
                 ++keyHoldTime;
              }

              if(keyHoldTime >= 14) {
                 if(activeScreen instanceof CombatView) {
                    CombatView.fireMode = !CombatView.fireMode;
                    pendingLines.addElement(CombatView.fireMode ? "<smg>" : "<smg>");
                 } else {
                    ImageCodec.othersHidden = !ImageCodec.othersHidden;
                    pendingLines.addElement(ImageCodec.othersHidden ? "<smg>" : "<smg>");
                 }

                 keyHoldTime = -1;
              }
           }

           ++frameCount;
           delay = System.currentTimeMillis();
           graphics.setClip(0, 0, screenWidth, screenHeight);
           this.actionResult = 0;
           // The controller sees input first, and whatever array it returns is what the active
           // screen sees next.
           if(pointerPos != null || dragPos != null) {
              pointerPos = controller.handlePointer(pointerPos);
           }

           // The star is left to the hold logic. Left and right reach the controller every frame
           // while held, even with no new key code, and the returned code replaces lastKey.
           if(lastKey != -1000 && lastKey != Canvas.KEY_STAR || leftHeld || rightHeld) {
              lastKey = controller.handleKey(lastKey);
           }

           // A non-zero result from getType means the screen handled pendingLines this frame, so
           // its input handling and the controller's getType are skipped.
           if(activeScreen != null) {
              this.actionResult = activeScreen.getType(pendingLines);
              if(this.actionResult == 0) {
                 pointerPos = activeScreen.handlePointer(pointerPos);
              }

              if(this.actionResult == 0) {
                 lastKey = activeScreen.handleKey(lastKey);
              }
           }

           if(this.actionResult == 0) {
              controller.getType(pendingLines);
           }

           if(activeScreen != null) {
              activeScreen.paint(graphics);
           }

           controller.paint(graphics);
           String progressText = "";
           // The indicator advances 5 per frame and wraps from above screenWidth + 60 (300) back
           // to 5.
           if(loadingProgress > 0) {
              drawLoading(graphics, screenWidth, 35, loadingProgress);
              loadingProgress += 5;
              if(loadingProgress > screenWidth + 60) {
                 loadingProgress = 5;
              }

              if(connectCountdown >= 0 && networkMode == 0) {
                 if(connectCountdown > 200) {
                    progressText = "";
                 } else if(connectCountdown >= 0) {
                    // Shows the countdown in tenths: 150 frames shows "15", and values above 200
                    // show nothing.
                    progressText = "" + connectCountdown * 100 / 1000;
                 }

                 drawOutlinedText(graphics, screenWidth / 2, screenHeight * 3 / 4 + 6, progressText, Graphics.HCENTER | Graphics.TOP);
                 if(connectCountdown > 0) {
                    --connectCountdown;
                 }
              }
           } else {
              connectCountdown = -1;
           }

           repaint();
           serviceRepaints();
           delay = System.currentTimeMillis() - delay;
           // Pads each frame to at least 100 ms; slower frames still sleep 10 ms.
           if(delay < 100L) {
              Thread.sleep(100L - delay);
           } else {
              Thread.sleep(10L);
           }
        }
     } catch (Exception e) {
        // Reports the exception as a "crash" message, shows a fresh login screen, waits 5 seconds,
        // drops the worker and starts a new thread that runs the whole start-up again. This thread
        // then returns.
        try {
           enqueueMessage(new StringBuffer().append("crash ").append(e.toString()).toString());
           activeScreen = new LoginMenu();
           Thread.sleep(5000L);
           pendingLines.addElement("<pmg>");
           worker = null;
           (new Thread(this)).start();
           e.printStackTrace();
           return;
        } catch (Exception inner) {
           inner.printStackTrace();
        }
     }

     // Reached only when stopped is set, which ends the loop.
     mainScreen = null;
     worker = null;
     midlet.notifyDestroyed();
  }

   /**
    * The line, server and city settings change in memory only, since saveRecords is not called
    * here.
    */
   public static void login() {
      putSetting("line", new StringBuffer().append("").append(LoginMenu.lineNo).toString());
      putSetting("server", LoginMenu.serverName);
      putSetting("cityID", cityId);
      connectCountdown = 200;
      String suffix;
      if((suffix = loginSuffix) == null) {
         suffix = "";
      }

      // Clearing worker lets enqueueMessage start a fresh PacketStream; cached map data and unsent
      // messages are dropped.
      worker = null;
      controller.netReady = false;
      recentData.removeAllElements();
      messages.removeAllElements();
      String account = getTempSetting("usr");
      String password = getTempSetting("pwd");
      // For account "a", password "b", version "v", setting "0", timestamp 5 and an empty suffix,
      // the payload is "a b", then "v.0.5,|", then "60" on three lines. With no saved account or
      // password, the first line is "new" and LoginMenu.menuKind.
      String message = buildVersion(null) + "." + getSetting("setting") + "." + CommandHandler.chatMessages.latestTimestamp;
      String credentials = "new";
      if(account != null && password != null) {
         credentials = account + " " + password + "";
      } else {
         credentials = credentials + " " + LoginMenu.menuKind;
      }

      message = message + ",";
      // suffix was defaulted to "" above, so the "|" is always appended.
      if(suffix != null) {
         message = message + "|" + suffix;
      }

      credentials = credentials + "\n" + message;
      String maxStr;
      if((maxStr = getSetting("#maps")) == null) {
         maxStr = "60";
      }

      credentials = credentials + "\n" + maxStr + "";
      // The session is reset before the message goes out, and the countdown of 200 set above
      // drives the on-screen wait.
      sessionId = "";
      sessionKey = 0;
      enqueueMessage(credentials);
      loadingProgress = 60;
   }

   // No frame for 200 ticks while waiting: a new connection resumes the session (PacketStream.buildLogin).
   public static void handleTimeout() {
      // Replaces worker with a new PacketStream whether or not one is already set.
      worker = new PacketStream();
      worker.start();
   }

   // <autoConn> reconnect: log in again, to the given city if one is named.
   public static void connectTo(String target) {
      // A null or empty target keeps the current cityId.
      if(target != null && target.length() > 0) {
         cityId = target;
      }

      login();
   }

   /**
    * A temp setting takes priority over a persistent one with the same key.
    */
   public static String resolveItemName(String key) {
      String value = getTempSetting(key);
      return value != null ? value : getSetting(key);
   }

   /**
    * Reads the dotted id from /t/ver.dat and replaces its fifth field with the "uaver" setting. A
    * non-null argument is stored as "uaver" first. "a.b.c.d.e.f" with "9" gives "a.b.c.d.9.f", and
    * "a.b.c.d.e" gives "a.b.c.d.9". With fewer than four dots, the version is appended.
    */
   public static String buildVersion(String version) {
      byte[] data = readResource("/t/ver.dat");
      chainXorBytes(data, (byte)(data.length & 0xff));
      String id = new String(data).trim();
      int dots = 0;
      int fourthDot = -1;
      int fifthDot = -1;

      // Stops at the fifth dot; only the fourth and fifth dots matter.
      for(int i = 0; i < id.length(); ++i) {
         if(id.charAt(i) == '.') {
            dots++;
            if(dots == 4) {
               fourthDot = i;
            }

            if(dots == 5) {
               fifthDot = i;
               break;
            }
         }
      }

      if(version != null) {
         putSetting("uaver", version);
      }

      version = getSetting("uaver");
      if(fourthDot > 0 && fifthDot > 0) {
         id = id.substring(0, fourthDot) + "." + version + id.substring(fifthDot);
      } else if(fourthDot > 0 && fifthDot < 0) {
         id = id.substring(0, fourthDot) + "." + version;
      } else {
         id = id + "." + version;
      }

      return id;
   }

   /**
    * Works in place and returns the same array. Each byte is XORed with the previous output byte,
    * and the first with the length. {1,2} becomes {3,1}: 1^2 = 3, then 2^3 = 1.
    */
   public static byte[] xorBytes(byte[] series) {
      byte key = (byte)(series.length & 255);

      for(int i = 0; i < series.length; ++i) {
         series[i] = (byte)(series[i] ^ key);
         key = series[i];
      }

      return series;
   }

   /* inverse of {@link #xorBytes(byte[])}: each byte is XORed with the one before it, the first with the seed */
   public static void chainXorBytes(byte[] data, byte seed) {
      // Goes from the end backwards so data[i - 1] is still encoded when it is used. {3,1} with
      // seed 2 gives 1^3 = 2, then 3^2 = 1, back to {1,2}. An empty array is left alone.
      for(int i = data.length - 1; i > 0; --i) {
         data[i] = (byte)(data[i] ^ data[i - 1]);
      }

      if(data.length > 0) {
         data[0] = (byte)(data[0] ^ seed);
      }

   }

   /**
    * Entries carry a level as the character after "(g:", and entries without it count as level
    * 'a'. A new script replaces the top entry of equal level, sits above a lower one, and pops
    * higher ones until it finds its place.
    */
   public static void pushState(String script, char level) {
      if(stateStack.empty()) {
         stateStack.addElement(script);
      } else {
         char topLevel;
         // Level 'a' clears the whole stack and leaves just this script.
         if(level == 'a') {
            stateStack.removeAllElements();
            stateStack.addElement(script);
         } else {
            // For stack [a, c] and level 'b': 'c' is popped, then 'b' is above 'a' and is pushed,
            // giving [a, b]. If every entry is higher, the stack empties and the script is not
            // pushed.
            do {
               if(stateStack.empty()) {
                  return;
               }

               String entry = (String)stateStack.peek();
               int markerPos;
               if((markerPos = entry.indexOf("(g:")) != -1) {
                  topLevel = entry.charAt(markerPos + 3);
               } else {
                  topLevel = 'a';
               }

               if(level > topLevel) {
                  stateStack.push(script);
               } else if(level == topLevel) {
                  stateStack.pop();
                  stateStack.push(script);
               } else {
                  stateStack.pop();
               }
            } while(level < topLevel);
         }
      }

   }

   public static SpriteSheet loadSprite(String spriteKey) {
      if(spriteKey != null && spriteKey.length() > 0) {
         String resourceName = spriteKey;
         // A last character of 'A' or above is stripped from the file name, but the full key still
         // goes to SpriteSheet. "12B" reads /s/12.dat, while "123" reads /s/123.dat.
         if(spriteKey.charAt(spriteKey.length() - 1) >= 'A') {
            resourceName = spriteKey.substring(0, spriteKey.length() - 1);
         }

         byte[] data;
         if((data = readResource("/s/" + resourceName + ".dat")) != null) {
            return new SpriteSheet(data, spriteKey);
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Returns "" for an empty field and null once the text is used up. "a||b" yields "a", "", "b",
    * then null. A trailing delimiter does not produce a final empty token: "a|" gives "a", then
    * null.
    */
   public final String nextToken() {
      int end = this.inputText.indexOf(this.inputDelim, this.inputPos);
      String result = null;
      if(end == this.inputPos) {
         result = "";
         this.inputPos = end + 1;
      } else if(end > this.inputPos) {
         result = this.inputText.substring(this.inputPos, end);
         this.inputPos = end + 1;
      } else if(this.inputPos < this.inputText.length()) {
         result = this.inputText.substring(this.inputPos);
         this.inputPos = this.inputText.length() + 1;
      }

      return result;
   }

   /**
    * A missing or non-numeric token gives 0, so callers cannot tell 0 from a bad value.
    */
   public final int nextInt() {
      try {
         return Integer.parseInt(this.nextToken());
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Must be called before nextToken or nextInt; the state is shared by every caller on this
    * instance.
    */
   public final void setTokens(String source, int start, String delim) {
      this.inputText = source;
      this.inputPos = start;
      this.inputDelim = delim;
   }

   /**
    * Keys 2, 5, 6 and 8 map to UP, FIRE, RIGHT and DOWN. Key 4 breaks out to the final LEFT. Keys
    * 3 and 7 and other codes go to the platform's getGameAction, except -6 and -7, which give -1.
    */
   public static int mapKeyAction(int keyCode) {
      switch(keyCode) {
      case Canvas.KEY_NUM2:
         return Canvas.UP;
      case Canvas.KEY_NUM3:
         if(-6 != keyCode && -7 != keyCode) {
            return instance.getGameAction(keyCode);
         }
         break;
      case Canvas.KEY_NUM4:
         break;
      case Canvas.KEY_NUM5:
         return Canvas.FIRE;
      case Canvas.KEY_NUM6:
         return Canvas.RIGHT;
      case Canvas.KEY_NUM7:
         if(-6 != keyCode && -7 != keyCode) {
            return instance.getGameAction(keyCode);
         }
      case Canvas.KEY_NUM8:
         return Canvas.DOWN;
      default:
         if(-6 != keyCode && -7 != keyCode) {
            return instance.getGameAction(keyCode);
         }
         return -1;
      }

      return Canvas.LEFT;
   }

   /**
    * For lo 5 and hi 10, nextInt % 5 lies in -4 to 4, its absolute value in 0 to 4, and the result
    * in 5 to 9. hi equal to lo divides by zero.
    */
   public static int randomRange(int lo, int hi) {
      int offset = random.nextInt();
      offset %= hi - lo;
      offset = Math.abs(offset);
      return lo + offset;
   }

   /**
    * Adjacent delimiters give empty strings and a trailing one gives a final empty string. "a,,b"
    * splits to {"a","","b"}. The result always has at least one element.
    */
   public static String[] splitString(String str, String delim) {
      Vector result = new Vector();
      int pos = 0;

      int end;
      for(end = 0; (end = str.indexOf(delim, pos)) != -1; pos = end + delim.length()) {
         result.addElement(str.substring(pos, end));
      }

      result.addElement(str.substring(pos));
      int count;
      if((count = result.size()) > 0) {
         String[] array = new String[count];
         result.copyInto(array);
         return array;
      } else {
         return null;
      }
   }

   public static String appendMapKeys(String text) {
      int marker;
      if((marker = text.indexOf("\u0019")) > -1) {
         StringBuffer sb = new StringBuffer(text.substring(0, marker));

         for(int i = 0; i < mapHeaders.size(); i += 2) {
            sb.append((String)mapHeaders.elementAt(i)).append(",");
         }

         text = sb.toString();
      }

      return text;
   }

   // Pops entries until one without the marker or with a lower level is found.
   public static void popState(String prefix, char level) {
      String script = null;

      int markerPos;
      // For stack [a, c, e] and level 'c', entries e and c are popped and the 'a' entry stops the
      // loop. An entry without a level marker also stops it.
      while(!stateStack.empty() && (markerPos = (script = (String)stateStack.pop()).indexOf("(g:")) >= 0 &&
      	script.charAt(markerPos + 3) >= level) {
      	  script = null;
      }

      if(script != null) {
         pendingLines.addElement(script);
         stateStack.push(script); // the found entry stays on the stack
         // Levels 'c', 'e' and so on up to 'w' (an even distance from 'a') also send "?" with the
         // optional prefix, unless the login menu is showing.
         if(level > 'a' && level < 'y' && (level - 'a') % 2 == 0 && !(activeScreen instanceof LoginMenu)) {
            if(prefix != null) {
               enqueueMessage(new StringBuffer().append(prefix).append("?").toString());
            } else {
               enqueueMessage("?");
            }
         }
      } else {
         if(!(activeScreen instanceof LoginMenu)) {
            if(prefix != null) {
               enqueueMessage(new StringBuffer().append(prefix).append("?").toString());
            } else {
               enqueueMessage("?");
            }
         }

         // With the stack exhausted, the same request is sent and input locking is lifted.
         inputLocked = false;
      }

   }

   /**
    * Lines for local handling, consumed by the active screen's and the controller's getType each
    * frame.
    */
   public static Vector pendingLines = new Vector();
   /**
    * Outbound queue that enqueueMessage fills and login empties.
    */
   public static Vector messages = new Vector();
   public static volatile int lastKey;
   public static volatile boolean keyHeld;
   public static volatile int[] pointerPos;
   public static volatile int[] dragPos;
   public static volatile int[] lastPointer = new int[2];
   public static volatile boolean doubleTap;
   /**
    * Starts high so the first tap is never taken as a double tap.
    */
   public static volatile int pointerIdle = 1000;
   public static volatile int pointerHold = 1000;
   public static volatile int pointerX;
   public static volatile int pointerY;
   public static int pointerAnim = 1000;
   /**
    * Name and byte[] pairs from oldest to newest, trimmed by saveMapCache and reordered by
    * getCachedBytes.
    */
   public static Vector recentData = new Vector(16);
   public static Widget activeScreen;
   public static CommandHandler controller;
   public static String sessionId = "";
   public static PacketStream worker;
   public static Random random;
   public static volatile boolean inputLocked;
   public static Stack stateStack;
   public static Vector settings;
   public static Vector tempSettings;
   /**
    * Negative means idle and input accepted; a positive value shows the loading indicator and
    * blocks key and pointer presses.
    */
   public static int loadingProgress = -1;
   public static Hashtable imageCache;
   public static String[] faceNames;
   public static String[] iconNames;
   public static String[] itemNames;
   public static String[] sceneNames;
   public static int networkMode = 0;
   public static boolean hasUpdate;
   public static byte viewState;
   public static boolean hasNotice;
   public static String pendingMapKey;
   public static byte[] pendingMapData;
   public byte actionResult;
   public static Vector pendingAcks;
   public static volatile long requestSerial = 1L;
   public static String[] hostNames;
   public static String[] soundNames;
   public static boolean hasChanged;
   public static Vector mapHeaders = new Vector(20);
   public static boolean stopped = false;
   public static int spareCount = 0;
   public static int packetSeed;
   public static boolean autoBattle;
   public static boolean storyRunning;
   public static boolean mapRequested;
   public static Vector noteLines = new Vector();
   public static Vector spareList = new Vector();
   /**
    * Order matches the on-screen keypad grid in handleMenuTap: index 10 is the star and 11 the
    * pound.
    */
   public static int[] keypadCodes = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
         Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_POUND};
   public static boolean[] channelOpen;
   public static boolean[] modeEnabled = new boolean[3];
   public static String loginSuffix;
   public static String spareText;
   /**
    * Counts down while the indicator shows and is set to -1 whenever it is hidden.
    */
   public static int connectCountdown;
   public Calendar calendar;
   public static int hourOfDay;
   public static int shakeDuration;
   public static int shakeFrames;
   public static int shakeX;
   public static int shakeY;
   /**
    * -1 is idle; a positive value counts frames of a star hold.
    */
   public static int keyHoldTime = -1;
   public static int pendingKeyCode;
   public static boolean leftHeld;
   public static boolean rightHeld;
   public static Image buffer;
   /**
    * -1 means the soft label is drawn without an icon.
    */
   public static int leftIconIndex = -1;
   public static int rightIconIndex = -1;
   public static String[] shortcutKeys = {"1", "3", "7", "9", "0", "r"};
   public static String[] shortcutLabels = {"", "", "", "",
         "", ""};
   public String[][] modeLabels = {{"", "",
         ""},
         {"", "", ""},
         {"", "", ""}};
   /**
    * Tokenizer state set by setTokens and advanced by nextToken.
    */
   public String inputText;
   public int inputPos;
   public String inputDelim;

}
