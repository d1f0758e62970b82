import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {
    private static int baseSpeed = 70;
    private static AppTHQPrison instance;
    private static Object lock = new Object();
    private static byte[] data;
    private static int gameState;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int loadStep;
    private static int[] stateTable = new int[72];
    private static int pendingKey;
    private static boolean running = true;
    private static int selectedOption = -1;
    private static Object activePlayerObject;
    private static boolean paused;
    private static String[] stringTable = new String[317];
    private static int[] cellCounts = new int[129];
    private static int[] crcTable;
    private static byte[] archiveBuffer;
    private static DataInputStream resourceStream;
    private static int streamPosition;
    private static int streamLength;
    private static int resourceIndex;
    private static int tickCount;
    private static byte[] chunkBuffer;
    private static int chunkIndex;
    private static int chunkOffset;
    private static boolean chunkLoaded;
    private static long lastMoveTime;
    private static byte[][] chunkTable;
    private static short[] chunkSizes;
    private static byte[] animFrames;
    private static byte[] bufferFlags;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String errorMessage;
    private static int textWidth;
    private static int textHeight;
    private static int lineHeight;
    private static int lineCount;
    private static final GlyphSlot[] glyphSlots;
    private static short[] glyphWidths;
    private static char alignMode;
    private static int textColor;
    private static int[] lineOffsets;
    private static int lineIndex;
    private static int fatigue;
    private static final GameClock clock;
    private static int nextState;
    private static int particleSeed;
    private static StringBuffer textBuffer;
    private static boolean tutorialMode;
    private static int cursorItem;
    private static byte cursorCellX;
    private static byte cursorCellY;
    private static int slotCount;
    private static int staffCount;
    private static byte attackBonus;
    private static byte defenseBonus;
    private static byte moveBonus;
    private static byte rangeBonus;
    private static byte cellsPerRow;
    private static int[] staffIds;
    private static byte[] itemTypes;
    private static byte[] slotItems;
    private static byte[] staffRanks;
    private static byte[] staffObjects;
    private static int wingLevel;
    private static byte[][] upgradeSlots;
    private static int[] stepOffsets;
    private static int[] bandBounds;
    private static int objectCount;
    private static byte selectedObject;
    private static byte objectLayer;
    private static byte[] objectTypes;
    private static byte[] objectItems;
    private static String[] objectNames;
    private static byte[] objectX;
    private static byte[] objectY;
    private static int objectsPlaced;
    private static byte previousObject;
    private static byte activeObject;
    private static int usedItemMask;
    private static byte[] objectHealth;
    private static byte[] cellValues;
    private static byte extraObjects;
    private static int[] modeScores;
    private static int[] modeBonuses;
    private static int money;
    private static byte[] moneyGlyphs;
    private static byte[] moneyColors;
    private static int[] moneyOffsets;
    private static byte[] rowCells;
    private static byte[] colorBuffer;
    private static int[] rowLevels;
    private static int optionFlags;
    private static byte shownHints;
    private static int messageId;
    private static int messageSender;
    private static boolean messageModal;
    private static int messageDelay;
    private static int messageIcon;
    private static byte[] rowSelection;
    private static int difficulty;
    private static int infoTextId;
    private static int iconId;
    private static int iconFrame;
    private static int bonusA;
    private static int scrollDirection;
    private static byte[] eventTypes;
    private static int[] eventTimes;
    private static int[] eventX;
    private static int[] eventY;
    private static int[] eventParam;
    private static int[] eventExtra;
    private static GameClock timeSource;
    private static int cellStepX;
    private static int colStepX;
    private static int colStepY;
    private static int stepXA;
    private static int stepYA;
    private static int stepXB;
    private static int stepYB;
    private static int roomWidth;
    private static int placeX1;
    private static int placeY1;
    private static int placeX2;
    private static int placeY2;
    private static int placeX3;
    private static int placeY3;
    private static int placeX4;
    private static int placeY4;
    private static int roomHeight;
    private static int cursorX3;
    private static int cursorY2;
    private static boolean needsRedraw;
    private static int transitionEnd;
    private static int transitionTarget;
    private static byte[] rowEntries;
    private static int stageIndex;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean transitionStarted;

  /**
   * Loads the five per-object counters from this object's cell row into shared statics; each of
   * the four drawMarker calls then uses up one unit from the first non-zero counter, so the
   * counters must be set just before the markers are drawn.
   */
  private static void drawSelector( final int tx, final int ty, final int index, final boolean big )
  {
    Graphics gc = graphics;
    if( index == -1 ) return;

    final int px = tx - 0x4;
    final int py = ty - 0x4;

    int x0, x1, x2, x3, y0, y1, y2, y3;

    if( big )
    {
      drawFrame( gc, 0x4c, px, py );

      x0 = 0x3;
      x1 = 0x8;
      x2 = 0xd;
      x3 = 0x12;

      y0 = 0x3;
      y1 = 0x3;
      y2 = 0x3;
      y3 = 0x3;
    } else
    {
      drawFrame( gc, 0x3d, px, py );

      x0 = 2;
      x1 = 5;
      x2 = 2;
      x3 = 5;

      y0 = 2;
      y1 = 2;
      y2 = 5;
      y3 = 5;
    }

    bonusA = getCell( index, 0 );
    iconId = getCell( index, attackBonus );
    iconFrame = getCell( index, defenseBonus );
    cursorX3 = getCell( index, moveBonus );
    cursorY2 = getCell( index, rangeBonus );
    drawMarker( gc, px, py, 2, x0, y0 );
    drawMarker( gc, px, py, 2, x1, y1 );
    drawMarker( gc, px, py, 2, x2, y2 );
    drawMarker( gc, px, py, 2, x3, y3 );

    // Anything still left after four markers cannot be shown one per marker, so an extra frame is
    // drawn to show the overflow.
    if( bonusA + iconId + iconFrame + cursorX3 + cursorY2 > 0 )
      if( big )
        drawFrame( gc, 0x39, px + 7, py + 1 );
      else
        drawFrame( gc, 0x39, px + 3, py + 3 );
  }

  private static void drawMarker( Graphics g, final int px, final int py, final int pw, final int x, final int y )
  {
    int color = -1;

    // Counters are checked in a fixed priority order. The first one blinks between colour 0 and
    // stepOffsets[0] on the parity of fatigue, and keeps the screen dirty so the blink goes on
    // being redrawn.
    if( bonusA > 0 )
    {
      color = (fatigue & 1) == 0 ? 0 : stepOffsets[0];
      bonusA--;
      markDirty( true );
    } else if( iconId > 0 )
    {
      color = stepOffsets[attackBonus];
      iconId--;
    } else if( iconFrame > 0 )
    {
      color = stepOffsets[defenseBonus];
      iconFrame--;
    } else if( cursorX3 > 0 )
    {
      color = stepOffsets[moveBonus];
      cursorX3--;
    } else if( cursorY2 > 0 )
    {
      color = stepOffsets[rangeBonus];
      cursorY2--;
    }

    // A colour of -1 means every counter was already used up, so this position stays empty.
    if( color >= 0 )
    {
      g.setColor( color );
      fillRectIfPositive( g, px + x, py + y, 2, 2 );
    }
  }

  private static void scrollByOffset( final int diff )
  {
    // A zero step keeps the current digits and skips the decoding.
    if( diff == 0 )
      return;

    stageIndex += diff;

    decodeDigits( rowCells, colorBuffer, rowLevels, 7, scaledValue( stageIndex ) );
  }

  private static void drawRing( final Graphics g, final int row, final int col, final int px, final int py, final boolean dir, final int top )
  {
    final int x = row * cellStepX + col * colStepX;
    final int y = row * colStepY + col * colStepY;
    int ix = px + x + ( dir ? 0 : -20 );
    int iy = py + y - 10;

    for( int r = 0, c = 0, iz = 0; iz < 14; iz++ )
    {

      drawSprite( g, 0x49, ix + r * stepXA + c * stepXB, iy + r * stepYA + c * stepYB, difficulty + ( dir ? 0 : 4 ) );

      // The ring is 14 sprites laid along one axis: the A axis when dir is set, otherwise the B
      // axis shifted 20 to the left with frames moved up by 4.
      if( dir ) r++;
      else c++;
    }
  }

  private static int paintModeScreen( final boolean unusedFlag, final boolean showKeys )
  {
    final int mode = difficulty;
    prepareScreen( 0, 3, difficulty );
    String title = getString( 145 );
    String text = getString( mode + 205 );
    // The packed layout carries x, y, the middle value and a height in its low 16 bits.
    long layout = layoutDialog( true, false, title, text, true, (byte) 2, soundEnabled, vibrationEnabled, true, true, 0, 0, showKeys, false );
    drawPacked( 4503771435499658L, 0, 0 );
    int x = unpackX( layout );
    int y = unpackY( layout );
    int w = unpackMid( layout );
    drawPanel( x, y, w, (int) layout & 0xffff );
    int cx = screenWidth >> 1;
    int cy = screenHeight >> 1;
    drawColumnSprites( mode + 63, mode, cx, 0, screenHeight );
    if( !isModeUnlocked( mode ) )
    {
      String locked = getString( 149 );
      drawCenteredText( screenWidth >> 1, screenHeight >> 1, locked );
      measureText( 0, locked, 3 );
    } else if( isModeNew( mode ) )
    {
      drawSprite( graphics, 50, cx + 26, cy + 19 + sineOffset( clock.now() * 90 / 100, 2 ), 3 );
    }
    updateFrame();
    updateFrame();
    return 0;
  }

  // Bands 1..3 that are taller than the area are drawn as a row of five narrower sprites.
  private static void drawColumnSprites( final int sprite, final int band, final int x, final int top, final int bottom )
  {
    final int height = bottom - top;
    final int bandIndex = band << 1;
    final int y0 = bandBounds[bandIndex];
    final int y1 = bandBounds[bandIndex + 1];
    final int span = y1 - y0;
    // bandBounds holds a (top, bottom) pair for each band at index band*2. The replacement sprites
    // for bands 1..3 use the pairs of bands 4..6.
    if( band > 0 && band < 4 && span > height )
    {
      final int altIndex = ( band + 3 ) << 1;
      final int altY0 = bandBounds[altIndex];
      final int altY1 = bandBounds[altIndex + 1];
      final int altSprite = 67 + ( band - 1 );
      final int margin = getSpriteWidth( altSprite ) * 45 / 100;
      // Copies sit 31 pixels apart at ±62 and then ±31. A copy is dropped when it would fall
      // within 45% of a sprite width of either screen edge, and the centre copy is drawn last.
      for( int step = 2; step >= 1; step-- )
      {
        int left = x - step * 31;
        if( left > margin )
          drawSpriteRegion( graphics, altSprite, 0, left, altY0, altY1, height, true );
        int right = x + step * 31;
        if( right < screenWidth - margin )
          drawSpriteRegion( graphics, altSprite, 0, right, altY0, altY1, height, true );
      }
      drawSpriteRegion( graphics, altSprite, 0, x, altY0, altY1, height, true );
      return;
    }
    drawSpriteRegion( graphics, sprite, 0, x, y0, y1, height, true );
  }

  private static int getCell( final int index, final int column )
  {
    // Cell values are stored row by row, with cellsPerRow entries per object. Each bonus field
    // selects one column.
    return cellValues[index * cellsPerRow + column];
  }

  private static void clearCells()
  {
    int i = objectCount * cellsPerRow;
    while( --i >= 0 )
      cellValues[i] = 0;
  }

  private static int getStageLockMessage()
  {
    // The lock check comes first, so a locked stage reports 191 even when money is also short. A
    // result of -1 means the stage can be entered.
    if( !isStageUnlocked( stageIndex ) )
      return 191;
    if( money < scaledValue( stageIndex ) )
      return 186;
    return -1;
  }

  private static int getPlacementBlockMessage()
  {
    if( difficulty == 0 )
      return 171;
    // When the cursor item is type 11..13 and exactly one object of that type exists, placement is
    // refused with 171.
    byte type = itemTypes[cursorItem];
    if( type >= 11 && type <= 13 )
    {
      int count = 0;
      for( int k = 0; k < objectCount; k++ )
        if( objectTypes[k] == type )
          count++;
      if( count == 1 )
        return 171;
    }
    int object = findObject( cursorCellX, cursorCellY, -1 );
    boolean occupied = false;
    for( int k = 0; k < staffCount; k++ )
    {
      // Only active staff (non-negative id) assigned to the object under the cursor count as
      // occupying it.
      if( staffIds[k] >= 0 && staffObjects[k] == object )
      {
        occupied = true;
        break;
      }
    }
    if( ( usedItemMask & 1 << object ) == 0 && !occupied )
      return -1;
    return 172;
  }

  private static void setSlotItem( final int slot, final byte item )
  {
    // The new item is written before findSlotWithItem runs, so this slot no longer counts as
    // holding the previous item. Only slots below slotCount keep usedItemMask in step, and the bit
    // is cleared only when no other active slot still holds that item.
    byte previous = slotItems[slot];
    slotItems[slot] = item;
    if( slot < slotCount )
    {
      if( previous >= 0 && findSlotWithItem( previous ) < 0 )
        setItemUsed( previous, false );
      if( item >= 0 )
        setItemUsed( item, true );
    }
  }

  private static void setItemUsed( final int item, final boolean used )
  {
    if( used )
    {
      // Items are bits of an int, so they must be 0..31; Java masks the shift count to five bits,
      // so larger values would alias lower bits.
      usedItemMask |= 1 << item;
      return;
    }
    usedItemMask &= ~( 1 << item );
  }

  private static int findSlotWithItem( final int item )
  {
    int slot = slotCount;
    while( --slot >= 0 )
    {
      if( staffIds[slot] >= 0 && slotItems[slot] == item )
        return slot;
    }
    return -1;
  }

  private static boolean isItemLocked( final int item )
  {
    if( ( 0 & 1 << item ) != 0 )
      return true;
    return false;
  }

  private static void setActiveObject( final byte object )
  {
    // This has no effect in mode 0 or when the object is already active. Switching objects drops
    // all queued events.
    if( difficulty > 0 && activeObject != object )
    {
      previousObject = activeObject;
      activeObject = object;
      needsRedraw = true;
      clearEvents();
    }
  }

  private static void placeStarterObject( final int x, final int y )
  {
    // The starter is always variant 0 and then receives upgrades 1 through 6.
    int object = createObject( 0, addItem( objectLayer, (byte) getObjectType( 0 ), x, y, 0 ), -1, x, y );
    fillUpgrade( object, 1 );
    fillUpgrade( object, 2 );
    fillUpgrade( object, 3 );
    fillUpgrade( object, 4 );
    fillUpgrade( object, 5 );
    fillUpgrade( object, 6 );
  }

  // Integer.MIN_VALUE for x or y and a negative item match any value.
  private static int findObject( final int x, final int y, final int item )
  {
    int k = objectCount;
    while( --k >= 0 )
    {
      // Free entries are skipped. The scan runs from the highest index, so with several matches
      // the last one wins.
      if( objectTypes[k] >= 0 && ( x == Integer.MIN_VALUE || objectX[k] == x ) && ( y == Integer.MIN_VALUE || objectY[k] == y )
          && ( item < 0 || objectItems[k] == item ) )
        return k;
    }
    return -1;
  }

  private static int addItemIfFree( final int x, final int y )
  {
    // Item 17 is added only when no object occupies the cell; otherwise -1 is returned.
    if( findObject( x, y, -1 ) < 0 )
      return addItem( objectLayer, (byte) 17, x, y, 0 );
    return -1;
  }

  private static int createObject( final int variant, final int item, final int forcedType, final int x, final int y )
  {
    int found = -1;
    // A free entry is one whose objectItems value is negative, as set by clearObject. The search
    // starts at the highest index, and the result is narrowed to a byte, so object indices must
    // stay below 128.
    for( int k = objectCount - 1; k >= 0; k-- )
    {
      if( objectItems[k] < 0 )
      {
        found = k;
        break;
      }
    }
    byte object = (byte) found;
    if( object >= 0 )
    {
      // A non-negative forcedType overrides the type taken from the item.
      byte type = forcedType >= 0 ? (byte) forcedType : itemTypes[item];
      objectTypes[object] = type;
      objectItems[object] = (byte) item;
      objectNames[object] = null;
      objectX[object] = (byte) x;
      objectY[object] = (byte) y;
      objectHealth[object] = 100;
      objectsPlaced++;
      refreshObjects();
      boolean upgradable = false;
      // Types 7..10 get upgrade slots only in mode 0, and types 11..16 only in the other modes.
      if( difficulty == 0 )
      {
        if( type >= 7 && type <= 10 )
          upgradable = true;
      } else if( type >= 11 && type <= 16 )
        upgradable = true;
      if( upgradable )
      {
        int slot = 10;
        while( --slot >= 0 )
          upgradeSlots[object][slot] = -1;
        reserveSlots( 6, 8 );
        addAnchor( object, 0, (byte) 0, cursorX3, cursorY2, (byte) 6, (byte) 7, false );
        // Outside mode 0, the selected object only gets anchor 0; the level-based layout and the
        // variant-0 flag and option are skipped.
        if( difficulty == 0 || object != selectedObject )
        {
          // Variant v selects layout v+1. Variants above 3 get no layout beyond anchor 0.
          byte level = (byte) ( variant + 1 );
          if( level == 1 )
          {
            // Anchors sit 5% of the room width to the side and 60% of the height down; for
            // example, with roomWidth 200 the side shift is 10.
            addAnchor( object, 1, level, placeX1 - roomWidth * 5 / 100, placeY1 + roomHeight * 60 / 100, (byte) 0, (byte) 4, true );
            addAnchor( object, 2, level, placeX2 - roomWidth * 5 / 100, placeY2 + roomHeight * 60 / 100, (byte) 0, (byte) 1, true );
            addAnchor( object, 3, level, placeX3 + roomWidth * 5 / 100, placeY3 + roomHeight * 60 / 100, (byte) 1, (byte) 0, true );
            addAnchor( object, 4, level, placeX4 + roomWidth * 5 / 100, placeY4 + roomHeight * 60 / 100, (byte) 4, (byte) 0, true );
          } else if( level == 2 )
          {
            addLink( object, (byte) 1, (byte) 6, (byte) 1, true, true );
            addLink( object, (byte) 1, (byte) 3, (byte) 2, true, true );
            addLink( object, (byte) 3, (byte) 1, (byte) 3, false, true );
            addLink( object, (byte) 6, (byte) 1, (byte) 4, false, true );
          } else if( level == 3 )
          {
            addPath( object, (byte) 0, (byte) 4, (byte) 3, true );
            addPath( object, (byte) 6, (byte) 0, (byte) 2, true );
            addPath( object, (byte) 6, (byte) 4, (byte) 4, true );
          } else if( level == 4 )
          {
            addCorner( object, 2, 1, (byte) 1, true );
            addCorner( object, 2, 4, (byte) 2, true );
            addCorner( object, 6, 1, (byte) 3, true );
            addCorner( object, 6, 4, (byte) 4, true );
          }
          if( variant == 0 )
          {
            setObjectFlag( object, (byte) 2, true );
            setObjectOption( object, 3, true );
          }
        }
        animateObject( object, 0, 0 );
      }
      return object;
    }
    return -1;
  }

  private static void clearObject( final int object )
  {
    // A value of -1 marks the entry free: findObject skips negative types, and createObject reuses
    // negative items.
    objectTypes[object] = -1;
    objectItems[object] = -1;
    objectNames[object] = null;
    objectX[object] = -1;
    objectY[object] = -1;
    objectHealth[object] = -1;
  }

  private static int getObjectType( final int variant )
  {
    // Variant 0 maps difficulty 1..3 to type 11..13, and variants 1..3 map to 14..16. These match
    // categories 1..3 in getObjectCategory.
    if( variant == 0 )
      return 11 + ( difficulty - 1 );
    return 14 + ( variant - 1 );
  }

  /**
   * The category is the argument to scaledValue in computeTotalValue; -1 leaves the type out of
   * the total.
   */
  private static int getObjectCategory( final int type )
  {
    switch( type )
    {
      case 7:
      case 8:
      case 9:
      case 10:
        return 0;
      case 11:
      case 12:
      case 13:
        return 0;
      case 14:
        return 1;
      case 15:
        return 2;
      case 16:
        return 3;
      default:
        return -1;
    }
  }

  private static int getBaseCapacity()
  {
    int capacity = 3;
    // Mode 2 uses 4 as the base, 2 as the minimum and 5 as the maximum; the other modes use 3, 3
    // and 6.
    if( difficulty == 2 )
      capacity++;
    return capacity;
  }

  private static int getMinCapacity()
  {
    if( difficulty == 2 )
      return 2;
    return 3;
  }

  private static int getMaxCapacity()
  {
    if( difficulty == 2 )
      return 5;
    return 6;
  }

  private static void adjustExtraObjects( final int delta )
  {
    // extraObjects is a byte, and the compound add narrows without a check, so it wraps past 127.
    if( delta != 0 )
      extraObjects += delta;
  }

  private static void resetScores()
  {
    int k = 4;
    while( --k >= 0 )
    {
      modeScores[k] = 0;
      modeBonuses[k] = 0;
    }
    setScoreValue( 0, 0 );
    setScoreValue( 1, 0 );
  }

  private static void addMoney( final int amount )
  {
    setScoreValue( 0, money + amount );
  }

  private static void setScoreValue( final int which, final int value )
  {
    // The limit of 9,999,999 keeps every value within the seven digits that decodeDigits is given.
    int clamped = clamp( value, 0, 9999999 );
    // Only score 0 is money; setting it also records the score for the current mode. Other values
    // only update the row digits.
    if( which == 0 )
    {
      money = clamped;
      modeScores[difficulty] = clamped;
      decodeDigits( moneyGlyphs, moneyColors, moneyOffsets, 7, clamped );
      return;
    }
    decodeDigits( rowCells, colorBuffer, rowLevels, 7, clamped );
  }

  private static int computeRating()
  {
    int wing = wingLevel;
    int total = 0;
    int k = 4;
    while( --k >= 0 )
    {
      byte staff;
      // Only staff filling one of the four posts of the current wing add to the rating. Wing
      // levels 1 and 2 add a flat 200 and 400.
      if( ( staff = getStaffSlot( wing, k ) ) >= 0 )
        total += computeBonus( 12, staffRanks[staff], 2 );
    }
    if( wingLevel == 1 )
      total += 200;
    else if( wingLevel == 2 )
      total += 400;
    return total;
  }

  private static int computeTotalValue()
  {
    int total = 0;
    int k = objectCount;
    while( --k >= 0 )
    {
      byte type;
      byte category;
      if( ( type = objectTypes[k] ) >= 0 && ( category = (byte) getObjectCategory( type ) ) >= 0 )
      {
        total += scaledValue( category );
        int slot = 10;
        while( --slot >= 0 )
        {
          byte upgrade;
          // Only filled and active upgrade slots add to the object's base value.
          if( ( upgrade = upgradeSlots[k][slot] ) >= 0 && isUpgradeActive( (byte) k, slot ) )
            total += getUpgradeValue( (byte) k, slot, upgrade, -128, getUpgradeLevel( k, slot ) );
        }
      }
    }
    return total;
  }

  private static boolean isTutorialMode()
  {
    if( tutorialMode )
      return true;
    return false;
  }

  // Option ids start at 232; each one is a bit of optionFlags.
  private static boolean isOptionSet( final int option )
  {
    // The option id minus 232 must be 0..31; for example, id 235 is bit 3.
    if( ( optionFlags & 1 << option - 232 ) != 0 )
      return true;
    return false;
  }

  private static void setOption( final int option, final boolean on )
  {
    int bit = option - 232;
    if( on )
    {
      optionFlags |= 1 << bit;
      return;
    }
    optionFlags &= ~( 1 << bit );
  }

  private static boolean tryShowMessage( final int option, final boolean alreadySeen, final boolean allowed, final boolean modal, final int delay,
      final int icon, final int sender, final boolean withSound, final boolean withPause )
  {
    // An already-seen message is only marked. A new one is shown only if it is allowed and no
    // other message is pending (messageId is -1), and the option is marked so it is not offered
    // again. The method returns true only when it shows the message.
    if( alreadySeen )
    {
      setOption( option, true );
    } else if( allowed && messageId == -1 )
    {
      setOption( option, true );
      messageDelay = delay;
      showMessage( option, modal, icon, sender, withSound, withPause );
      return true;
    }
    return false;
  }

  // Returns true the first time a hint is asked for; tutorial mode does not record it.
  private static boolean firstTimeHint( final int mask )
  {
    boolean wasShown = ( shownHints & mask ) != 0;
    if( !tutorialMode )
      shownHints |= mask;
    if( !wasShown )
      return true;
    return false;
  }

  private static void showInfoScreen()
  {
    infoTextId = 194;
    nextState = 74;
  }

  private static void changeDifficulty( final int delta )
  {
    if( delta != 0 )
    {
      difficulty += delta;
      // The row digits change to the stored score of the new mode, so difficulty must stay within
      // the four modes.
      decodeDigits( rowCells, colorBuffer, rowLevels, 7, modeScores[difficulty] );
    }
  }

  private static int scrollSelection( final int count, final int current )
  {
    int last = count - 1;
    int step;
    int direction = flagsToDx( computeDirection( false ) );
    // Movement stops at both ends of 0..last. Reaching the first or last entry marks the screen
    // dirty, and any real move starts a transition.
    if( direction < 0 && current > 0 || direction > 0 && current < last )
    {
      scrollDirection = direction;
      lastMoveTime = 0L;
      onSelectionChanged();
      if( direction < 0 && current == 1 || direction > 0 && current == last - 1 )
        markDirty( true );
      step = direction;
    } else
    {
      step = 0;
    }
    if( step != 0 )
      beginTransition();
    return step;
  }

  private static void beginTransition()
  {
    // The transition runs for 550 units of the clock from now, with no target chosen yet.
    transitionEnd = clock.now() + 550;
    transitionStarted = false;
    transitionTarget = -1;
    nextState = 72;
  }

  private static byte getRowEntry( final int row )
  {
    return rowEntries[getRowEntryIndex( row )];
  }

  private static int getRowEntryIndex( final int row )
  {
    // Each row holds 10 entries, so rowSelection values must be 0..9.
    return row * 10 + rowSelection[row];
  }

  private static String getMessageText()
  {
    int sender;
    // A sender other than the active object gets its name, a colon and two '|' before the text.
    // textBuffer is shared and cleared here, so the returned string must be built before the
    // buffer is reused.
    if( ( sender = messageSender ) >= 0 && sender != activeObject )
    {
      textBuffer.setLength( 0 );
      textBuffer.append( objectNames[sender] );
      textBuffer.append( ":" );
      textBuffer.append( '|' );
      textBuffer.append( '|' );
      textBuffer.append( getString( messageId ) );
      return textBuffer.toString();
    }
    return getString( messageId );
  }

  private static void showMessage( final int id, final boolean modal, final int icon, final int sender, final boolean withSound, final boolean withPause )
  {
    messageId = id;
    messageSender = sender;
    messageModal = modal;
    messageIcon = icon;
    nextState = 75;
  }

  private static void queueToggleEvent( final int x, final int y, final boolean first, final boolean second )
  {
    queueEvent( (byte) 10, x, y, first ? 1 : 0, second ? 1 : 0 );
  }

  private static void queueMoveEvent( final int x, final int y )
  {
    queueEvent( (byte) 6, x, y, 0, 0 );
  }

  private static int queueEvent( final byte type, final int x, final int y, final int param, final int extra )
  {
    int slot = -1;
    // There are 20 fixed slots and -1 marks a free one. When all are in use the event is dropped
    // and -1 is returned.
    for( int k = 0; k < 20; k++ )
    {
      if( eventTypes[k] == -1 )
      {
        slot = k;
        break;
      }
    }
    if( slot == -1 )
      return slot;
    eventTypes[slot] = type;
    eventX[slot] = x;
    eventY[slot] = y;
    eventParam[slot] = param;
    eventExtra[slot] = extra;
    eventTimes[slot] = timeSource.now();
    return slot;
  }

  private static void clearEvents()
  {
    // The null check allows clearing before the event arrays exist.
    if( eventTypes != null )
    {
      for( int k = 0; k < 20; k++ )
        eventTypes[k] = -1;
    }
  }

  private static void drawAt( Graphics g, int x, int y, int spriteIndex, int frameIndex )
  {
    drawSprite( g, 0x16 + spriteIndex, x, y, frameIndex );
  }

  // Five particles rise and sway over a 512-step life; each uses the random stream the same number of times.
  private static void drawParticles( Graphics g, final int x, final int y, final int life, final int seed, int density, final int sprite, final int frame )
  {
    particleSeed = seed;
    for( int k = 0; k < 5; k++ )
    {
      int age;
      // Particle k starts k*512/5 steps later, so with life 300, particle 1 has age 198 and
      // particle 3 (born at 307) is not drawn yet.
      if( ( age = life - ( k << 9 ) / 5 ) > 0 && age < 512 )
      {
        // The rise is age*12/128, so a particle near the end of its life at age 511 is about 47
        // pixels above y.
        int py = y - ( age * 12 >> 7 );
        int baseX = x + ( ( ( nextRandom() >> 4 ) % 12 - 6 ) * age >> 9 );
        int px = baseX + ( sineOffset( ( nextRandom() >> 3 & 0x1ff ) + age, 6 ) * age >> 9 );
        if( sprite != -1 && ( k & 1 ) == 0 )
        {
          drawAt( g, px, py, sprite, age >> 4 );
          skipRandom();
        } else
        {
          // Each plain particle lowers the threshold by 50 before its roll, so later particles are
          // less likely to switch to frame 1.
          density -= 50;
          int particleFrame = frame;
          if( ( nextRandom() >> 3 ) % 25 < density )
            particleFrame = 1;
          drawParticle( g, px, py, particleFrame );
        }
      } else
      {
        skipRandom();
        skipRandom();
        skipRandom();
      }
    }
  }

  private static final void drawParticle( Graphics g, int x, int y, int frame )
  {
    drawSprite( g, 0x13, x, y, frame );
  }
}
