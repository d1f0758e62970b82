import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {
   private static int messageSpeed = 70;
   private static AppTHQPrison instance;
   private static Object lock = new Object();
   private static byte[] buffer;
   private static int counter;
   private static Graphics graphics;
   private static int screenWidth;
   private static int screenHeight;
   private static int cameraX2;
   private static int[] offsets2 = new int[54];
   private static Object[] slots2 = new Object[54];
   private static int[] slotFlags = new int[54];
   private static int focusIndex3 = -1;
   private static final byte[] keyTable = new byte[54];
   private static boolean running = true;
   private static boolean paused2;
   private static boolean paused;
   private static int imageCount;
   private static byte[][][] frames;
   private static byte[][] charClassTable;
   private static byte[][][] animFrames3;
   private static Font[] fonts;
   private static String message;
   private static int actionCount;
   private static long lastTickTime;
   private static long startTime;
   private static long lastTime;
   private static byte[] flagsA;
   private static int energy;
   private static int score;
   private static byte[][] chunkData;
   private static int columns;
   private static int backgroundOffset;
   private static int colorTint;
   private static int elapsed;
   private static boolean flashing;
   private static int focusIndex;
   private static int targetIndex;
   private static byte commandType;
   private static byte chosenItem;
   private static int cursorX2;
   private static int cursorY;
   private static int commandCount;
   private static int originY;
   private static byte cursorCellX;
   private static byte cursorCellY;
   private static int anchorX;
   private static int anchorY;
   private static int centerX;
   private static int centerY;
   private static int anchorScreenX;
   private static int anchorScreenY;
   private static boolean cardPending;
   private static boolean cardLocked;
   private static boolean bestFromFirst;
   private static int bestIndex;
   private static long bestDist;
   private static int bestCostX;
   private static int bestCostY;
   private static byte actionMode;
   private static int cellCount;
   private static int itemCount;
   private static int firstEnemy;
   private static int enemyEnd;
   private static int maxIndex;
   private static int endIndex;
   private static byte[][] grid;
   private static int[] unitHealth;
   private static byte[] unitFlags;
   private static int[] unitX;
   private static int[] unitY;
   private static int[] homeX;
   private static int[] homeY;
   private static byte[] itemCol;
   private static byte[] itemRow;
   private static byte[] cardIds;
   private static byte[] cellType;
   private static byte[] detailFlagE;
   private static byte[][] detailFrameA;
   private static byte[][] detailFrameB;
   private static byte[][] actionState;
   private static byte[][] cellOwners;
   private static byte[][] cellLevels;
   private static int[][] cellX;
   private static int[][] cellY;
   private static int freeCount;
   private static byte defaultCell;
   private static byte playerSide;
   private static byte[] itemSlots;
   private static byte[] pathCol;
   private static byte[] pathRow;
   private static byte activeSide;
   private static int minX;
   private static int minY2;
   private static int cursorX3;
   private static int cursorY2;
   private static int mapWidthPx;
   private static int mapHeightPx;

   // Sky gradient follows the animation time; later phases add stars, lightning and rain.
   private static void drawTitleBackground(Graphics g, boolean full) {
      int strike = 0;
      int boltX = 0;
      int boltY = 0;
      int time = colorTint;
      int now = elapsedTime();
      int topColor;
      int bottomColor;
      // Blend weights run 0 to 255. The first two transitions double the phase offset, so time 192
      // is an even mix.
      if(time < 128) {
         topColor = 5490943;
         bottomColor = 9095677;
      } else if(time < 256) {
         topColor = blendColor(5490943, 12874515, time - 128 << 1);
         bottomColor = blendColor(9095677, 11314738, time - 128 << 1);
      } else if(time < 384) {
         topColor = 12874515;
         bottomColor = 11314738;
      } else if(time < 512) {
         topColor = blendColor(12874515, 335401, time - 384 << 1);
         bottomColor = blendColor(11314738, 867375, time - 384 << 1);
      } else if(time < 768) {
         topColor = blendColor(335401, 923684, time - 512);
         bottomColor = blendColor(867375, 400167, time - 512);
      } else {
         topColor = 923684;
         bottomColor = 400167;
         int stormLevel = time - 768 >> 1;
         backgroundOffset = (now >> 9) * 11003781;
         if(absValue(sinScaled(nextRandom() >> 3 & 255, 512)) < stormLevel) {
            strike = now >> 1 & 127;
            int flash = (columns & 1) == 0 ? strike >> 1 : strike;
            topColor = blendColor(topColor, 2320265, flash << 1);
            bottomColor = blendColor(bottomColor, 1189944, flash << 1);
            boltX = nextRandom() >> 3 & 255;
            boltY = nextRandom() >> 3 & 255;
         }
      }

      int width = screenWidth;
      int height = screenHeight;
      int bands = maxInt(1, height / 6);
      int bandHeight = height / bands + 1;

      for(int band = 0; band <= bands; ++band) {
         // Bands are drawn height / (bands + 1) apart but are height / bands + 1 tall, so they
         // overlap and leave no gaps. For a height of 120 that is 21 bands of 7 pixels about 5.7
         // apart.
         int bandY = height * band / (bands + 1);
         g.setColor(blendColor(topColor, bottomColor, (band << 8) / bands));
         fillBox(g, 0, bandY, width, bandHeight);
      }

      if(time > 384 && time < 768) {
         int starAlpha;
         if(time > 704) {
            // Stars fade in over 384 to 512 and fade out over 704 to 768.
            starAlpha = clampInt(255 - (time - 704 << 2), 0, 255);
         } else if(time < 512) {
            starAlpha = clampInt(time - 384 << 1, 0, 255);
         } else {
            starAlpha = 255;
         }

         backgroundOffset = 212577482;
         // A 176 by 208 screen gets 26 stars.
         int starCount = screenWidth * screenHeight / 1400;
         int skyHeight = screenHeight * 5 >> 3;

         for(int star = 0; star < starCount; ++star) {
            int starX = nextRandom() % screenWidth;
            int starY = nextRandom() % skyHeight;
            int depth = (starY << 12) / screenHeight;
            // 1044480 is 255 times 4096, so this turns the star's height fraction into a 0 to 255
            // blend weight. A star at half height gets 127.
            int skyColor = blendColor(topColor, bottomColor, (int)((long)depth * 1044480 >> 12) >> 12);
            int alpha;
            if(starY < skyHeight - 64) {
               alpha = starAlpha;
            } else {
               // Stars fade over the last 64 pixels of the sky band, which is the top 5/8 of the
               // screen, and are gone by its bottom.
               int fade = clampInt(starY - (skyHeight - 64) << 2, 0, 255);
               alpha = starAlpha * (255 - fade) >> 8;
            }

            int colorA = (star & 3) != 0 ? 8947800 : 1203572;
            int colorB = (star & 3) != 0 ? 1203572 : 8528496;
            if((star & 1) == 0) {
               alpha >>= 1;
            }

            int phase = star + (now >> 4);
            if((star & 3) == 0) {
               phase <<= 1;
            }

            g.setColor(blendColor(skyColor, blendColor(colorA, colorB, absValue(sinScaled(phase, 255))), alpha));
            fillBox(g, starX, starY, 1, 1);
         }
      }

      if(time < 512) {
         int spriteY = 24 + cosScaled(time >> 2, 83) - 83;
         drawSprite(g, 98, screenWidth / 3 - (time * 12 >> 8), spriteY);
         drawSprite(g, 97, (screenWidth << 1) / 3 + (time * 12 >> 8), spriteY);
         int sunColor = blendColor(16777215, 16739328, time >> 1);
         int sunX = (screenWidth >> 1) - 9 + (time * 12 >> 8);
         int sunY = screenHeight - 12 - sinScaled(128 - (time >> 2), screenHeight - 24);
         g.setColor(sunColor);
         fillDisc(g, sunX, sunY, 12, 12);
      }

      if(time > 384) {
         int moonY = time > 640 ? 24 : -40 + sinScaled(time - 384 >> 1, 64);
         drawSpriteFrame(g, 99, (screenWidth << 1) / 3 + ((time - 512) * 12 >> 7), moonY, 0);
      }

      if(time < 512) {
         drawSpriteCluster(sinScaled(128 - (time >> 2), 48) - 24, 48 + (time * 12 >> 7), 5, 10892520);
         drawSpriteCluster(screenWidth - sinScaled(128 - (time >> 2), 48) + 12, 60 + (time * 12 >> 7), 3, 11700170);
      }

      int sinceBolt = elapsed > 0 ? now - elapsed : -1;
      int boltStartX;
      // boltX up to 255 spans about half the width. Starts past the middle minus 24 are pushed 48
      // further right; at width 176, boltX 255 gives 87, moved to 135.
      if((boltStartX = boltX * screenWidth - 48 >> 9) > (screenWidth >> 1) - 24) {
         boltStartX += 48;
      }

      int boltTop = screenHeight / 2 - (boltY * screenHeight >> 10);
      if(strike > 32) {
         g.setColor(16777215);
         g.setColor(16777215);
         // A new bolt needs a strike phase above 32, an even coin, and at least 500 since the last
         // one. elapsed at 0 means none yet, and sinceBolt of -1 lets it through.
         if(absValue(nextRandom() & 1) == 0 && (sinceBolt > 500 || sinceBolt < 0)) {
            elapsed = now;
            drawLightning(g, boltStartX, 0, nextRandom() % 24 - 12, screenHeight - boltTop - 12, 3, false);
            sinceBolt = 0;
            flashing = true;
         }
      }

      // sinceBolt was set to 0 by a bolt this frame, so the repeat draw only happens on later
      // frames within 250.
      if(sinceBolt < 250 && sinceBolt > 0 && time > 768 && flashing) {
         drawLightning(g, boltStartX, 0, nextRandom() % 24 - 12, screenHeight - boltTop - 12, 3, false);
      }

      drawSprite(g, 100, screenWidth >> 1, screenHeight);
      if(time > 600) {
         backgroundOffset = 15049851;
         int span = maxInt(screenWidth, screenHeight) + 48;
         // At time 856 this gives 20 rain streaks, each about 24 pixels plus up to 9 random.
         int drops = 40 * (time - 600) >> 9;
         g.setColor(3101801);

         for(int drop = 0; drop < drops; ++drop) {
            int seed;
            int dropY = (((seed = now / ((nextRandom() & 1) + 2) + (nextRandom() >> 3)) & 255) * span >> 8) - 24;
            int shift = ((nextRandom() >> 3) + (seed >> 8) * drop * 20) % span - (span >> 1);
            drawLine(g, dropY + shift, dropY, dropY + 24 + shift + (nextRandom() >> 2) % 10, dropY + 24 + (nextRandom() >> 2) % 10);
         }
      }

      finishFrame(true);
   }

   // Jagged bolt made of short segments, optionally spawning side branches.
   private static void drawLightning(Graphics g, int x, int y, int drift, int length, int branches, boolean horizontal) {
      int lastBranch = -1;
      g.setColor(16777215);
      int step = 3;
      int segments = absValue(length) / 3;
      if(length < 0) {
         step = -3;
      }

      // segments is the length over the step of 3, so driftStep spreads the drift evenly along the
      // bolt.
      int driftStep = drift / segments;
      int branchGap = segments / (branches + 1);
      int wander = 0;

      for(int segment = 0; segment < segments; ++segment) {
         int jitter = (nextRandom() >> 3) % 6 - 3;
         // lastBranch starts at -1, so the first branch comes at segment branchGap. For 60
         // segments and 3 branches, branches start at 15, 31 and 47.
         if(branches > 0 && segment - lastBranch > branchGap) {
            int branchLength = nextRandom() % 12 + 6;
            if((nextRandom() >> 4 & 255) > 128) {
               branchLength = -branchLength;
            }

            // Branches run across the parent bolt and get no branches of their own, so recursion
            // goes only one level deep.
            drawLightning(g, x, y, nextRandom() % 12, branchLength, 0, !horizontal);
            lastBranch = segment;
         }

         // A jitter is reversed by 12 once wander passes 6 either way, keeping the bolt near its
         // drift line.
         if(jitter > 0 && wander > 6) {
            jitter -= 12;
         }

         if(jitter < 0 && wander < -6) {
            jitter += 12;
         }

         wander += jitter;
         int across = jitter + driftStep;
         int nextX;
         int nextY;
         if(horizontal) {
            nextX = x + step;
            nextY = y + across;
         } else {
            nextX = x + across;
            nextY = y + step;
         }

         // Two dark lines one pixel to each side are drawn before the white core, so the core
         // stays on top.
         g.setColor(1203572);
         drawLine(g, x - 1, y, nextX - 1, nextY);
         drawLine(g, x + 1, y, nextX + 1, nextY);
         g.setColor(16777215);
         drawLine(g, x, y, nextX, nextY);
         x = nextX;
         y = nextY;
      }

   }

   private static void drawSpriteCluster(int x, int y, int count, int seed) {
      Graphics g = graphics;
      backgroundOffset = seed;
      int now = elapsedTime();
      int frame = (now >> 8) % 5;

      for(int n = count; n > 0; --n) {
         drawSpriteFrame(g, 101, x + sinScaled((nextRandom() & 255) + (now >> 4), 12), y + (sinScaled((nextRandom() & 255) + (now >> 2), 3) - n * 12 / count), frame + n);
      }

   }

   private static int computeOffsetY() {
      // The 27-pixel lift applies only while targetIndex names a unit in range.
      return originY - (targetIndex >= 0 && targetIndex <= maxIndex ? 27 : 0);
   }

   private static boolean hasSelection() {
      return focusIndex >= 0;
   }

   // Each of the four directions gets the two edge vectors of its cone.
   private static void buildDirectionRays(int spread, long[] rays) {
      int dir = 4;
      while(--dir >= 0) {
         // Directions sit 128 angle units apart, so a turn is 512 units. A spread of 128 gives
         // direction 1 the edges 64 and 192. rays needs at least eight entries.
         int from = (dir << 7) - (spread >> 1);
         int to = from + spread;
         int fromX = cosScaled(from, 65536);
         int fromY = sinScaled(from, 65536);
         int toX = cosScaled(to, 65536);
         int toY = sinScaled(to, 65536);
         rays[dir << 1] = packLongPair(fromX, fromY);
         rays[(dir << 1) + 1] = packLongPair(toX, toY);
      }

   }

   private static boolean isPlainCellType(byte type) {
      // True for types 0 and 2 to 8. Type 1, types above 8 and negative types give false.
      return type != 0 && type != 2 && type != 5 && type != 6 && type != 7 && type != 3 && type != 4 && type != 8?false:true;
   }

   private static void selectNextSide() {
      int index;
      if(activeSide == playerSide) {
         // The scan starts three entries below freeCount and stops at the first non-negative slot.
         // If none is found, defaultCell is used.
         for(index = freeCount - 3; index >= 0 && itemSlots[index] < 0; --index) {
            ;
         }

         if(index < 0 || itemSlots[index] < 0 || index == playerSide) {
            index = defaultCell;
         }

         placeItem(itemSlots[index], itemSlots[index]);
      } else {
         byte side = activeSide;

         for(index = firstEnemy; index <= maxIndex; ++index) {
            if(unitHealth[index] >= 0 && cardIds[index] == side && !hasFlag2(index, 1024)) {
               break;
            }
         }

         // A loop that finds no live, unflagged unit of the side leaves index past maxIndex, and
         // nothing is selected.
         if(index < 0 || index > maxIndex) {
            index = -1;
         }

         if(index >= 0) {
            placeItem(-1, index);
         }
      }

   }

   private static void setSelectionState(int focus, int item, int target, int command, int col, int row) {
      focusIndex = focus;
      targetIndex = target;
      commandType = (byte)command;
      cursorCellX = (byte)col;
      cursorCellY = (byte)row;
      chosenItem = (byte)item;
   }

   private static void setCursorPos(int x, int y) {
      cursorX2 = x;
      cursorY = y;
      projectShifted(cursorX2, cursorY);
      commandCount = cursorX3;
      originY = cursorY2;
      int offsetY = computeOffsetY();
      // Both bounds are about half the gap between map and view width. For mapWidthPx 400 and minX
      // 176 they come to -111 and 111. Taking the max with the low bound keeps the range from
      // inverting when the map is narrower than the view.
      int lowX = minInt(mapWidthPx - minX >> 1, -((mapWidthPx >> 1) - (minX >> 1)) + 1);
      int highX = maxInt(lowX, (mapWidthPx >> 1) - (minX >> 1) - 1);
      cursorX3 = clampInt(commandCount, lowX, highX);
      int lowY = minInt(mapHeightPx - minY2 >> 1, -((mapHeightPx << 5) / 100 - (minY2 >> 1)) + 1);
      int highY = maxInt(lowY, mapHeightPx * 45 / 100 - (minY2 >> 1) - 1);
      cursorY2 = clampInt(offsetY, lowY, highY);
      // projectFixed overwrites cursorX3 and cursorY2, so centerX and centerY get the reprojected
      // clamped point. commandCount and originY keep the unclamped values that computeOffsetY and
      // considerCandidate measure from.
      projectFixed(cursorX3, cursorY2);
      centerX = cursorX3;
      centerY = cursorY2;
   }

   // Picks the nearest unit or cell inside the cone of the given direction.
   private static boolean selectInDirection(long origin, int dir, long[] rays, int weightY, int weightX) {
      long rayA = rays[dir << 1];
      long rayB = rays[(dir << 1) + 1];
      bestFromFirst = false;
      bestIndex = -1;
      bestDist = 2147483647L;
      bestCostX = Integer.MAX_VALUE;
      bestCostY = Integer.MAX_VALUE;
      byte side = activeSide;
      boolean locked = cardLocked;
      if(side == playerSide) {
         for(int unit = enemyEnd; unit <= endIndex; ++unit) {
            if(unitHealth[unit] >= 0 && cardIds[unit] == side && (!locked || unit == focusIndex) && (unitFlags[unit] < 7 || unitFlags[unit] > 10)) {
               considerCandidate(true, origin, weightY, weightX, rayA, rayB, unit, homeX[unit], homeY[unit]);
            }
         }
      } else {
         if(cardPending || locked) {
            // Units are offered 27 pixels higher, the same lift computeOffsetY applies when a unit
            // is targeted, so both sides of the distance use one reference.
            int unit = cellCount;
            while(--unit >= 0) {
               if(!isBlocked(side, unit)) {
                  considerCandidate(true, origin, weightY, weightX, rayA, rayB, unit, homeX[unit], homeY[unit] - 27);
               }
            }
         }

         int slot = 10;
         while(--slot >= 0) {
            if(actionState[side][slot] != -1 && hasCellFlag(side, slot, 1)) {
               considerCandidate(false, origin, weightY, weightX, rayA, rayB, slot, cellX[side][slot], cellY[side][slot]);
            }
         }
      }

      if(bestIndex != -1) {
         if(bestFromFirst) {
            placeItem(focusIndex, bestIndex);
         } else {
            selectItem2(bestIndex);
         }

         return true;
      } else {
         return false;
      }
   }

   private static boolean isBlocked(byte side, int unit) {
      // Returns false only for a live, unflagged unit of the side. While a card is locked it must
      // be the focus unit. In mode 2 it must be on the board, and in mode 1 it must be the focus
      // unit unless the focus is an enemy.
      if(unitHealth[unit] >= 0 && !hasFlag2(unit, 1024) && cardIds[unit] == side && (!cardLocked || unit == focusIndex) && (actionMode != 2 || !isOffBoard(unit)) && (actionMode != 1 || unit == focusIndex || focusIndex >= firstEnemy)) {
         return false;
      } else {
         return true;
      }
   }

   private static void considerCandidate(boolean fromUnits, long origin, int weightY, int weightX, long rayA, long rayB, int index, int x, int y) {
      long target = packLongPair(x, y);
      // A target counts only when it lies past ray A but not past ray B, that is, between the two
      // cone edges. The origin argument is used only for this test; distance is measured from
      // commandCount and the offset Y.
      if(crossesSegment(rayA, origin, target, 1) && !crossesSegment(rayB, origin, target, 1)) {
         int offsetY = computeOffsetY();
         int dx = x - commandCount;
         int dy = y - offsetY;
         long dist = dx * dx + dy * dy;
         int costX = absValue(weightX * (x - commandCount));
         int costY = absValue(weightY * (y - offsetY));
         // The score is squared distance plus weighted offsets along each axis. The strict
         // less-than keeps the first candidate found on a tie. The starting sums fit in a long, so
         // the first match always wins.
         if(dist + costX + costY < bestDist + bestCostX + bestCostY) {
            bestFromFirst = fromUnits;
            bestIndex = index;
            bestDist = dist;
            bestCostX = costX;
            bestCostY = costY;
         }
      }

   }

   private static void selectItem2(int slot) {
      byte side = activeSide;
      projectFixed(cellX[side][slot], cellY[side][slot]);
      setCursorPos(cursorX3, cursorY2);
      byte previous = chosenItem;
      chosenItem = (byte)slot;
      setSelectionState(focusIndex, slot, -1, actionState[side][slot], cellOwners[side][slot], cellLevels[side][slot]);
      // refreshSelection runs only when the chosen slot actually changed.
      if(chosenItem != previous) {
         refreshSelection();
      }

   }

   private static void placeItem(int focus, int unit) {
      setCursorPos(unitX[unit], unitY[unit]);
      byte col = -1;
      byte row = -1;
      byte kind;
      // Kinds 7 to 16 take their cell from the path entry whose slot holds this unit. If no slot
      // matches, column and row stay -1.
      if((kind = unitFlags[unit]) >= 7 && kind <= 16) {
         int slot = freeCount;

         while(true) {
            --slot;
            if(slot < 0) {
               break;
            }

            if(itemSlots[slot] == unit) {
               col = pathCol[slot];
               row = pathRow[slot];
               break;
            }
         }
      } else {
         col = itemCol[unit];
         row = itemRow[unit];
      }

      setSelectionState(focus, -1, unit, 7, col, row);
   }

   private static void setAnchor(int x, int y) {
      anchorX = x;
      anchorY = y;
      projectShifted(anchorX, anchorY);
      anchorScreenX = cursorX3;
      anchorScreenY = cursorY2;
   }

   private static void resetSelection() {
      resetCards();
      focusIndex = -1;
      actionMode = 0;
   }

   private static void updateMoveMode() {
      // An enemy focus gives mode 2 and any other focus gives mode 1. isBlocked filters candidates
      // by this mode.
      if(focusIndex >= firstEnemy) {
         actionMode = 2;
      } else {
         actionMode = 1;
      }

      updateSelection();
   }

   private static boolean isSpecialKind(int unit) {
      return cellType[unit] == 10;
   }

   private static boolean canMoveTo(int unit, byte col, byte row) {
      boolean result = false;
      byte side = cardIds[unit];
      // The second tryMove runs only when the first does not return 1.
      if(side >= 0 && getCell(side, col, row) < 0 && !isCellLocked(side, col, row, unit) && (tryMove(unit, col, row, false) == 1 || tryMove(unit, col, row, true) == 1)) {
         result = true;
      }

      return result;
   }

   private static void clearMoves(int unit) {
      // The decrement runs before each store, so indices 15 down to 0 of both frame arrays get
      // -128 and the loop stops after index 0.
      for(int step = 16; step > 0; detailFrameB[unit][step] = -128) {
         --step;
         detailFrameA[unit][step] = -128;
      }

      detailFlagE[unit] = 0;
   }

   private static void addMove(int unit, byte col, byte row) {
      byte count = detailFlagE[unit];
      detailFrameA[unit][count] = col;
      detailFrameB[unit][count] = row;
      ++detailFlagE[unit];
   }

   private static void insertMove(int unit, byte col, byte row) {
      byte count = detailFlagE[unit];
      if(count > 0) {
         // At most 15 entries move before index 0 is overwritten.
         int shift = minInt(count, 15);
         shiftBytes(detailFrameA[unit], 0, shift);
         shiftBytes(detailFrameB[unit], 0, shift);
      }

      detailFrameA[unit][0] = col;
      detailFrameB[unit][0] = row;
      ++detailFlagE[unit];
   }

   private static void clearBoard(int side) {
      fillByte(grid[side], 81, (byte)-1);
   }

   private static boolean isOutOfBounds(int col, int row) {
      boolean outside = false;
      if(col < 0 || row < 0 || col > 8 || row > 8) {
         outside = true;
      }

      return outside;
   }

   private static void setCell(int side, int value, byte col, byte row) {
      // Each side's grid is 9 by 9, row-major, so column 3 of row 2 is byte 21. There is no bounds
      // check here; callers must pass 0 to 8.
      grid[side][row * 9 + col] = (byte)value;
   }

   private static void clearCell(byte side, int col, int row) {
      grid[side][row * 9 + col] = -1;
   }

   private static byte getCell(byte side, int col, int row) {
      byte value = -1;
      // A negative side or a cell off the board reads as -1, the same as an empty cell.
      if(side >= 0 && !isOutOfBounds(col, row)) {
         value = grid[side][row * 9 + col];
      }

      return value;
   }

   private static int findItem(int col, int row) {
      int index = itemCount;

      // The scan goes from itemCount down and skips dead units. The highest live match wins; -1
      // means none.
      do {
         --index;
         if(index < 0) {
            return -1;
         }
      } while(unitHealth[index] < 0 || itemCol[index] != col || itemRow[index] != row);

      return index;
   }

   // Cells marked 126/127 are temporary markers on the board.
   private static void markCell(byte side, int col, int row, boolean set, boolean alternate) {
      if(!isOutOfBounds(col, row)) {
         if(set) {
            setCell(side, alternate ? 126 : 127, (byte)col, (byte)row);
         } else {
            byte value;
            // Clearing removes only the two marker values, so a real occupant of the cell is left
            // alone.
            if((value = getCell(side, col, row)) == 127 || value == 126) {
               clearCell(side, col, row);
            }
         }
      }

   }

   private static boolean isCellBlocked(byte side, int col, int row, int unit, boolean allowMarked) {
      byte value = getCell(side, col, row);
      // With allowMarked, marker 126 counts as free but 127 still blocks. A cell off the board
      // always blocks.
      if(allowMarked ? value < 0 || value == 126 : value < 0) {
         if(!isOutOfBounds(col, row) && !isCellLocked(side, col, row, unit)) {
            return false;
         }
      }

      return true;
   }

   private static void setUnitPosition(int unit, int x, int y) {
      projectShifted(x, y);
      placeUnitAt(unit, x, y, cursorX3, cursorY2);
   }

}
