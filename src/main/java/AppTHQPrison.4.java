import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {

  private static AppTHQPrison instance;
  private static Object lock$ = new Object();
  private static int baseSpeed = 70;
  private static int gameState;

  private static Display display;
  private static GameCanvas canvas;
  private static Graphics graphics;
  private static int screenWidth;
  private static int screenHeight;
  private static int[] counters = new int[72];
  private static int[] indexMap;
  private static byte[] buffer;
  private static volatile boolean loaded;

  private static int pressedKeys;
  private static Object[] slots2 = new Object[54];
  private static int[] slotFlags = new int[54];
  private static final byte[] keyTable = new byte[54];
  private static Object activePlayerObject;
  private static int level2 = 1;

  private static String errorMessage;
  private static int[] offsets;
  private static byte[] data;
  private static DataInputStream dataStream;
  private static int timer;
  private static int countdownTimer;
  private static int touchY;
  private static int audioOffset;
  private static int[] cells;
  private static boolean soundOn;
  private static boolean pauseVisible;
  private static long slideRemainingTime;

  private static boolean audioPlaying;
  private static boolean levelTimerActive;
  private static Image[] images;
  private static byte[] imageUsed;
  private static int mazeW;
  private static int mazeH;
  private static byte[][] chunkData;
  private static byte[][] chunkTable;
  private static short[] chunkSizes;
  private static byte[] animFrames;
  private static byte[] bufferFlags;
  private static int languageCount;
  private static int menuYear;
  private static int pressedCounter;
  private static int textOffset;
  private static Thread[] threads;
  private static String[] labels;
  private static int cameraY;
  private static int errorCode;
  private static int keyCounter;
  private static int columns;

  private static volatile int appState;

  private static boolean backgroundReady;

  private static byte[][] levelMaps;
  private static int[] history;

  private static final GameClock clock;
  private static int state;
  private static int defaultValue;

  private static int bonusScore;
  private static String[] itemLabels;
  private static Image splashImage;

  // Get value for current state
  private static int getCurrentValue() {
    switch (state) {
      case 54: return pressedCounter;
      case 6: return menuYear;
      case 70: return textOffset;
      // Any state other than 54, 6 and 70 must be a valid index into history.
      default: return history[state];
    }
  }

  private static void setCurrentValue(int value) {
    // The old value is read before writing so that validateBoard runs only on an actual change.
    int old = getCurrentValue();
    switch (state) {
      case 54: pressedCounter=value; break;
      case 6: menuYear=value; break;
      case 70: textOffset=value; break;
      default:
        setSlot(value);
        break;
    }

    if (value != old) {
      validateBoard();
    }
  }

  /**
   * Get limit for current state
   * @return state limit
   */
  private static int getCurrentLimit() {
    switch (state) {
      case 54: return 5;
      case 6: return languageCount;
      case 70: return computeSlotIndex();
      default: return defaultValue;
    }
  }

  private static String getStringForMode(int index) {
    int slot;
    switch(state) {
      case 54:
        return getCachedString(index + 124);
      case 70:
        // A negative slot yields an empty string instead of indexing itemLabels.
        if((slot = findItemSlot(index)) < 0) {
          return "";
        }
        return itemLabels[slot];
      case 6:
        return getLanguageNames()[index];
      default:
        return getLocalizedString2(indexMap[index]);
    }
  }

  public final void run() {
    int slot;
    if(threads == null) {
      return;
    }

    // Each thread finds its role by looking itself up in threads[0..4] under the same lock
    // startThread uses to register it. A thread that is not found returns without doing any work.
    synchronized(threads) {
      slot = -1;
      Thread current = Thread.currentThread();

      int i;
      for(i = 0; i < 5; ++i) {
        if(threads[i] == current) {
          slot = i;
          break;
        }
      }

      if(slot == -1) {
        return;
      }
    }

    try {
      switch(slot) {
        case 2:
          try {
            Thread.sleep(500L);
          } catch (Exception ignored) {
          }

          loadFontData();
          loadOutfits();
          addSprite(newSlot(), 0, 7600052012449905L, 0, 0, 11);
          addSprite(newSlot(), 1, 7600249580945475L, 0, 0, 11);
          addSprite(newSlot(), 2, 5348204955172894L, 0, 0, 11);
          loadTrackTable();
          loadStringOffsets();

          // Polls every 10 ms, and loaded becomes true only after isLoadDone succeeds, just before
          // validateBoard runs.
          while(!isLoadDone(2, null, true, true)) {
            try {
              Thread.sleep(10L);
            } catch (Exception ignored) {
            }
          }

          loaded = true;
          validateBoard();
          break;
        case 3:
          // Frame loop: tick the canvas, then wait out the rest of the frame
          while(!isThreadAlive(3)) {
            long frameStart = GameClock.currentTime();

            synchronized(lock$) {
              ++columns;
            }

            long frameEnd;
            // elapsed covers only the locked counter increment. The wait is counted from frameEnd,
            // so tick time is part of it. For example, with baseSpeed 70 and elapsed 5 the wait is
            // 65 ms, and it never drops below 10 ms.
            int elapsed = (int)((frameEnd = GameClock.currentTime()) - frameStart);
            canvas.tick();
            int delay = maxInt(10, baseSpeed - elapsed);

            do {
              Thread.yield();
            } while(GameClock.currentTime() - frameEnd < delay);
          }
          break;
        default:
          break;
      }
    } catch (Exception ignored) {
    }

    if (threads == null) {
      return;
    }

    // The slot is cleared only if it still holds this thread, so a thread registered into the slot
    // in the meantime is left in place.
    synchronized(threads) {
      if(!isThreadAlive(slot)) {
        clearThread(slot);
      }
    }
  }

  private static boolean isThreadAlive(int i) {
    // With no thread table, every caller counts as not owning its slot, so owner loops stop.
    if(AppTHQPrison.threads == null) {
      return true;
    } else {
      synchronized(threads) {
        return threads[i] != Thread.currentThread();
      }
    }
  }

  private static void clearThread(int i) {
    synchronized (threads) {
      threads[i] = null;
    }
  }

  private static void startThread(int slot) {
    Thread thread;
    (thread = new Thread(instance)).setPriority(1);
    // The thread is registered before it starts, so run can always find itself in the table.
    synchronized(threads) {
      threads[slot] = thread;
    }

    thread.start();
  }

  public void destroyApp(boolean unconditional) {
    synchronized(lock$) {
      clock.stop();
      clearThread(3);
      // The clock and the frame thread's slot are always released; the remaining cleanup runs only
      // after loading has finished.
      if(!loaded) {
        return;
      }
      stopActivePlayer();
      backgroundReady = true;
      openPlatformUrl();
    }
  }

  public void startApp() {
    synchronized(lock$) {
      // appState leaves 0 on the first call, so this setup runs once even if startApp is called
      // again after pauseApp.
      if(appState == 0) {
        appState = 2;

         instance = this;

         display = Display.getDisplay(this);
         canvas = new GameCanvas();
         // Each label holds five comma-separated variants in a fixed language order, so a variant
         // must not contain a comma.
         labels[0] = "Game suspended,Spiel unterbrochen,Partida suspendida,Jeu interrompu,Gioco sospeso";
         labels[1] = "Enable Sounds?,Ton an?,¿Activar sonido?,Activer le son ?,Abilitare il suono?";
         labels[2] = "Loading,Laden,Cargando,Chargement,Caricamento";
         labels[3] = "Select,Wählen,Selec.,Sélect.,Selez.";
         labels[4] = "Exit,Been.,Salir,Quit.,Esci";
         labels[5] = "Continue,Weiter,Continúa,Contin.,Continua";
         labels[6] = "Yes,Ja,Sí,Oui,Sì";
         labels[7] = "No,Nein,No,Non,No";
         labels[8] = "More,Mehr,Más,Plus,Altro";
         labels[9] = "Back,Zurück,Atrás,Retour,Ind.";
         labels[10] = "Accept,Akzept,Aceptar,Accepter,Accetta";
         labels[11] = "Start,Start,Com.,Lancer,Avvia";
         labels[12]
              = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l\'affichage S.V.P.,Non è possibile usare il gioco in questa modalità. Ruota lo schermo per continuare.";
         labels[13] = "st,.,º,er,º";
         labels[14] = "nd,.,º,e,º";
         labels[15] = "rd,.,º,e,º";
         labels[16] = "th,.,º,e,º";
        initTextStyle(1, 27302);
        initTextStyle(2, 16777215);
        readResource(toResourcePath("/dbmeta"));
        // Header: the two chunk counts sit at bytes 3 and 4
        int pos = 3;

        // Both counts are unsigned bytes, so each is 0..255.
        mazeW = data[pos++] & 255;

        mazeH = data[pos++] & 255;

        int total = mazeW + mazeH;
        chunkTable = new byte[total][];
        chunkSizes = new short[total];

        for(int i = 0; i < total; ++i) {
          int len = data[pos++] & 255;
          byte[] entry = new byte[len];

          for(int j = 0; j < len; ++j) {
            entry[j] = data[pos++];
          }

          chunkTable[i] = entry;
          // Each table entry is a length byte, that many name bytes, then a big-endian 16-bit
          // size. For example, 0x01 0x2C gives 300, and values above 32767 become negative through
          // the short cast.
          short size = (short)(((data[pos++] & 255) << 8) | data[pos++] & 255);
          chunkSizes[i] = size;
        }

        animFrames = new byte[total];

        for(int i = 0; i < total; ++i) {
          animFrames[i] = data[pos++];
        }

        chunkData = new byte[total][];
        // Only the first mazeW entries can be preloaded; the chunkData slots of the remaining
        // mazeH entries stay null here.
        int count = mazeW;
        boolean dbLoaded = false;
        // The first 4 bytes of /db come before the first length-prefixed record.
        int offset = 4;

        // Chunks flagged 0 are preloaded from /db, each stored as a 2-byte length plus payload
        for(int i = 0; i < count; ++i) {
          boolean preload = animFrames[i] == 0;
          if(chunkData[i] == null && preload) {
            if(!dbLoaded) {
              // /db is read only when the first chunk flagged 0 is reached, and it replaces data,
              // so every /dbmeta field must already be parsed by then. The inner loop then skips
              // records 0..i-1 to reach record i.
              readResource(toResourcePath("/db"));
              dbLoaded = true;

              for(int k = 0; k < i; ++k) {
                offset += readUnsignedShort(AppTHQPrison.data, offset) + 2;
              }
            }

            int len = readUnsignedShort(AppTHQPrison.data, offset);
            byte[] chunk = new byte[len];
            System.arraycopy(AppTHQPrison.data, offset + 2, chunk, 0, len);
            chunkData[i] = chunk;
          } else if(!preload) {
            chunkData[i] = null;
          }

          // Once /db is loaded, offset moves past record i on every pass, whether or not it was
          // kept, so it stays aligned with i. For example, record lengths 10 and 6 starting at
          // offset 4 give offsets 16, then 24.
          if(dbLoaded) {
            offset += readUnsignedShort(AppTHQPrison.data, offset) + 2;
          }
        }

        stopAudio(true);
        display.setCurrent(canvas);
        clearMarks();
        // Negative values are byte patterns of 128 or more; for example, -128 is 0x80.
        levelMaps[2][0] = 1;
        levelMaps[3][0] = 24;
        levelMaps[4][0] = 1;
        levelMaps[5][0] = -64;
        levelMaps[5][2] = 2;
        levelMaps[5][3] = 64;
        levelMaps[5][5] = 96;
        levelMaps[6][0] = -64;
        levelMaps[21][8] = 1;
        levelMaps[25][0] = 68;
        levelMaps[26][0] = 1;
        levelMaps[27][0] = 1;
        levelMaps[28][0] = 1;
        levelMaps[29][0] = 64;
        levelMaps[29][2] = 3;
        levelMaps[29][3] = 64;
        levelMaps[29][5] = 4;
        levelMaps[29][6] = 1;
        levelMaps[30][1] = 16;
        levelMaps[30][2] = -64;
        levelMaps[30][3] = 57;
        levelMaps[31][0] = 1;
        levelMaps[32][0] = 1;
        levelMaps[33][0] = 1;
        levelMaps[34][1] = -128;
        levelMaps[34][2] = 16;
        levelMaps[37][7] = 3;
        levelMaps[38][0] = 1;
        levelMaps[39][0] = 1;
        levelMaps[42][0] = 1;
        levelMaps[43][0] = 1;
        levelMaps[44][0] = 1;
        levelMaps[45][0] = 1;
        levelMaps[46][0] = 24;
        levelMaps[47][0] = 1;
        levelMaps[48][0] = 24;
        levelMaps[49][0] = 64;
        levelMaps[49][1] = -128;
        levelMaps[50][0] = 1;
        levelMaps[51][0] = 24;
        levelMaps[52][0] = 24;
        levelMaps[53][0] = 1;
        levelMaps[54][0] = -128;
        levelMaps[54][2] = 4;
        levelMaps[56][0] = -128;
        levelMaps[57][0] = 24;
        levelMaps[58][0] = 64;
        levelMaps[58][1] = -128;
        levelMaps[59][0] = 1;
        levelMaps[61][0] = 64;
        levelMaps[61][1] = 2;
        levelMaps[61][4] = 30;
        levelMaps[61][5] = 15;
        levelMaps[64][0] = 24;
        levelMaps[67][0] = 1;
        levelMaps[68][0] = 24;
        levelMaps[70][0] = 68;
        levelMaps[71][0] = 1;
        levelMaps[73][0] = 4;
        levelMaps[73][2] = 32;
        levelMaps[74][0] = 24;
        levelMaps[75][0] = 1;
        levelMaps[76][0] = -64;
        levelMaps[76][6] = 112;
        levelMaps[77][0] = 1;
        levelMaps[78][0] = 24;
        levelMaps[79][0] = 1;
        levelMaps[80][7] = 24;
        levelMaps[82][1] = 2;
        levelMaps[82][2] = 8;
        levelMaps[84][0] = -128;
        levelMaps[84][2] = 16;
        levelMaps[87][1] = -128;
        levelMaps[87][2] = 8;
        levelMaps[90][0] = -128;
        enterPage(60, false);
      }
    }
  }

  /**
   * Draw
   */
  private static final void clearScreen() {
    if(!isInteractive()) {
      return;
    } else {
      drawPacked(11534540L, 0, 0);
      setDrawColor(16777215);
      popAndDraw();
    }
  }

  private static void drawLoadingScreen() {
    drawTextBlock(false, null, null, false, false);
  }

  // The second label is drawn at the left edge, the first at the right edge
  private static boolean drawTextBlock(boolean useGiven, String first, String second, boolean highlighted, boolean withFontGap) {
    int font = toPlayerIndex(true);
    String rightLabel;
    String leftLabel;
    if(useGiven) {
      rightLabel = first;
      leftLabel = second;
    } else {
      rightLabel = getPrimaryLabel();
      leftLabel = getSecondaryLabel();
    }

    int minHeight = 0;
    if(withFontGap) {
      minHeight = getFontHeight(font) + 2;
    }

    if(leftLabel != null) {
      int width = textWidth(font, leftLabel) + 12;
      // The box is at least 23 high. A taller box moves up rather than down; for example, a font
      // height of 30 gives height 32 and y 170 instead of 179.
      int height = maxInt(minHeight, 23);
      drawTimedText(highlighted, packRect(3, minInt(0, 23 - height) + 179, width, height), leftLabel);
    }

    if(rightLabel != null) {
      int width = textWidth(font, rightLabel) + 12;
      int height = maxInt(minHeight, 23);
      // The right label ends at x 173, and the left label starts at x 3.
      drawTimedText(highlighted, packRect(173 - width, minInt(0, 23 - height) + 179, width, height), rightLabel);
    }

    return false;
  }

  private static boolean drawTimedText(boolean highlighted, long rect, String text) {
    drawPacked(rect, 0, 0);
    drawFrameBorder(false);
    measureText(toPlayerIndex(true), text, 3);
    popAndDraw();
    return false;
  }

  private static final boolean drawTransition(long rect, long area, int layer, boolean fromTop) {
    drawPacked(rect, 0, layer);
    Graphics g = graphics;
    drawPacked(area, 0, 0);
    int centerX = screenWidth / 2;
    int baseY = fromTop?0:screenHeight - 1;
    // The low 16 bits of area give the step count. Each step draws a line 2*step wide centred on
    // the screen, moving away from baseY.
    int steps = (int)area & '\uffff';

    for(int step = 0; step < steps; ++step) {
      int width = step << 1;
      int x = centerX - step;
      int y = baseY + (fromTop?step:-step);
      g.setColor(2202329);
      drawHorizontalLine(g, x, y, x + width);
      // The inner line starts at step 1 and leaves one outer-colour pixel at each end.
      if(step > 0) {
        g.setColor(29106);
        drawHorizontalLine(g, x + 1, y, x + width - 1);
      }
    }

    // One pop for each of the two drawPacked calls above.
    popAndDraw();
    popAndDraw();
    return false;
  }

  private static final void drawFrameBorder(boolean highlighted) {
    Graphics g = graphics;
    g.setColor(highlighted?29106:10479103);
    // The top and bottom lines stop short of the corners, and the corner pixels are drawn only
    // when highlighted.
    drawHorizontalLine(g, 1, 0, screenWidth - 2);
    fillArea(g, 0, 1, screenWidth, screenHeight - 2);
    drawHorizontalLine(g, 1, screenHeight - 1, screenWidth - 2);
    if(highlighted) {
      g.setColor(6405867);
      drawHorizontalLine(g, 0, 0, 0);
      drawHorizontalLine(g, 0, screenHeight - 1, 0);
      drawHorizontalLine(g, screenWidth - 1, 0, screenWidth - 1);
      drawHorizontalLine(g, screenWidth - 1, screenHeight - 1, screenWidth - 1);
    }
  }

  private static int toPlayerIndex(boolean primary) {
    if(primary) {
      return 1;
    }
    return 2;
  }

  /**
   * Splash screen
   */
  private void loadSplashImage() {
    switch(cameraY) {
      case 0: splashImage = loadImage(toResourcePath("/splash-thq.png")); break;
      case 1: splashImage = loadImage(toResourcePath("/splash-uni.png")); break;
      default: break;
    }

    errorCode = clock.elapsed();
  }

  private void releaseSplashImage() {
    switch(cameraY) {
      case 0: splashImage = null; break;
      case 1: splashImage = null; break;
      case 2: splashImage = null; break;
      default: break;
    }
  }

  protected void pauseApp() {
    synchronized (lock$) {
      resume();
    }
  }

  static final void refreshCanvas() {
    synchronized(lock$) {
      canvas.tick();
    }
  }

  /**
   * Pause
   */
  static final void holdPause() {
    synchronized(lock$) {
      // resume runs only on even counter values, which is every other call: 0, 2, 4 and so on.
      if((keyCounter & 1) == 0) {
        resume();
      }

      ++keyCounter;
    }
  }

}
