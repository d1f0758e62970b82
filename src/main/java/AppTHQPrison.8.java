import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is held in static fields, so every helper below is static and reads or changes
 * this shared state directly.
 */
public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {
   private static int baseSpeed = 70;
   private static AppTHQPrison instance;
   private static Object lock = new Object();
   private static byte[] resourceBytes;
   private static int counter;
   private static int[] offsets2 = new int[54];
   private static Object[] slots2 = new Object[54];
   private static int[] slotFlags = new int[54];
   private static int frameDelay;
   private static boolean demoRunning;
   private static byte[][][] frameSprites;
   private static byte[][] charClassTable;
   private static byte[][][] animFrames3;
   private static Font[] fonts;
   private static String message;
   private static int stage2;
   private static int cursor;
   private static byte[] scratch;
   private static int phase;
   private static int selection;
   private static int scrollOffset;
   private static final GameClock clock;
   private static int state;
   private static int progress;
   private static boolean demoMode;
   private static byte stateBits;
   private static int loadFlag;
   private static byte score;
   private static byte subState;
   private static int flagsB;
   private static int flagsC;
   private static int countdown2;
   private static int colorTint;
   private static int timerSpan;
   private static int timerFrom;
   private static int timerTo;
   private static int elapsed;
   private static int totalAvatars;
   private static int itemCount;
   private static int defaultDepth;
   private static int detailLimitA;
   private static byte[][] grid;
   private static int[] unitHealth;
   private static byte[] unitFlags;
   private static byte[] drawOrder;
   private static int[] unitX;
   private static int[] unitY;
   private static int[] homeX;
   private static int[] homeY;
   private static byte[] itemCol;
   private static byte[] itemRow;
   private static byte[] cardSlot;
   private static byte[] cardIds;
   private static int[] detailX;
   private static int[] detailY;
   private static int[] detailW;
   private static int[] detailH;
   private static byte[] cellType;
   private static byte[] detailTypeB;
   private static byte[] detailFlag;
   private static int[] detailDelayA;
   private static int[] detailDelayB;
   private static int[] detailDelayC;
   private static int[] detailDelayD;
   private static int[] detailDelayE;
   private static byte[] detailFlagE;
   private static byte[][] detailFrameA;
   private static byte[][] detailFrameB;
   private static int[] codes;
   private static int[] detailPosB;
   private static int[] detailPosC;
   private static byte[] detailFlagF;
   private static byte[] extraA;
   private static byte[] extraB;
   private static int[] attackScores;
   private static int[] cardWeights;
   private static int[] extraValueC;
   private static byte[] extraC;
   private static byte[] extraD;
   private static byte[] extraE;
   private static byte[] extraF;
   private static byte[] extraG;
   private static byte[] extraH;
   private static byte[] extraI;
   private static byte[] extraJ;
   private static byte[] extraK;
   private static int[] cooldowns;
   private static byte[] extraL;
   private static byte[] extraM;
   private static int bonusA;
   private static int bonusB;
   private static byte[][] actionState;
   private static byte[][] cellOwners;
   private static byte[][] cellLevels;
   private static byte[][] cellStates;
   private static byte[][] cellLinks;
   private static int[][] cellX;
   private static int[][] cellY;
   private static int[][] cellFlags;
   private static int freeCount;
   private static byte defaultCell;
   private static byte playerSide;
   private static byte[] idList;
   private static byte[] itemSlots;
   private static String[] itemLabels;
   private static byte[] pathCol;
   private static byte[] pathRow;
   private static int itemA;
   private static byte itemB;
   private static byte activeSide;
   private static int activeFlags;
   private static byte[] icons;
   private static int alertLevel;
   private static int counterC;
   private static int aliveCount;
   private static int countA;
   private static int counterF;
   private static int counterG;
   private static int aliveTotal;
   private static int counterO;
   private static int actionTotal;
   private static int counterQ;
   private static int counterR;
   private static int counterS;
   private static int agility;
   private static int counterU;
   private static int counterV;
   private static int counterW;
   private static int currentTick;
   private static int countC;
   private static int headerC;
   private static byte[] inventory;
   private static int difficulty;
   private static int languageCount;
   private static int dataA;
   private static int dataB;
   private static int dataC;

   private static boolean isStateBit(int bit) {
      return (stateBits & 1 << bit) != 0;
   }

   private static void resetState() {
      // Zeroes inventory[0..3], so inventory needs at least 4 entries.
      stateBits = 1;
      loadFlag = 0;
      score = 1;
      subState = 1;

      for(int index = 4; --index >= 0; inventory[index] = 0) {
      }

   }

   /**
    * Moves bytes[0..last-1] up one place into bytes[1..last], and bytes[0] keeps its value. With
    * {1,2,3,4} and last 2 the result is {1,1,2,4}.
    */
   private static void shiftBytes(byte[] bytes, int start, int last) {
      for(last += 1; --last > 0; bytes[last] = bytes[last - 1]) {
      }

   }

   private static boolean isBitSet(int[] bits, int index, int mask) {
      return (bits[index] & mask) != 0;
   }

   /**
    * When track is set, changed[index] takes stamp only if the masked bit actually flips. Writing
    * the value it already has leaves the old stamp in place.
    */
   private static void setBitTracked(int[] bits, int index, int mask, boolean value, boolean track, int[] changed, int stamp) {
      if(track) {
         boolean wasSet = (bits[index] & mask) != 0;
         if(wasSet != value) {
            changed[index] = stamp;
         }
      }

      if(value) {
         bits[index] |= mask;
      } else {
         bits[index] &= ~mask;
      }

   }

   /**
    * Fills bytes[count-1] down to bytes[0]. A count of 0 or less writes nothing.
    */
   private static void fillBytes(byte[] bytes, int count, byte value) {
      while(true) {
         --count;
         if(count < 0) {
            return;
         }

         bytes[count] = value;
      }
   }

   /**
    * Both bounds come from the same group and entry. When they are equal, randomMod is not called
    * and low is returned.
    */
   private static int interpolate(int group, int entry, int lowIndex, int highIndex) {
      int low = readPackedValue(group, entry, lowIndex);
      int high = readPackedValue(group, entry, highIndex);
      int range = high - low;
      int extra = range == 0?0:randomMod(range);
      return low + extra;
   }

   /**
    * Splits value into 7 decimal digits, most significant first, so only 0..9999999 is shown in
    * full. Old digits are copied to previous.
    */
   private static void decodeDigits(byte[] digits, byte[] previous, int[] changes, int reserved, int value) {
      boolean oldStarted = false;
      boolean newStarted = false;
      int divisor = 1000000;

      for(int pos = 0; pos < 7; ++pos) {
         byte oldDigit = digits[pos];
         byte newDigit = (byte)(value / divisor % 10);
         if(oldDigit > 0) {
            oldStarted = true;
         }

         if(newDigit > 0) {
            newStarted = true;
         }

         // Equal zero digits count as unchanged only if both numbers have or both lack a nonzero
         // digit at or before this position. Going from 5 to 105, the zero at the tens place
         // becomes an inner zero and is marked changed.
         if(oldDigit == newDigit && (oldDigit != 0 || newDigit != 0 || oldStarted == newStarted)) {
            changes[pos] = -1;
         } else {
            // The shift binds after the subtraction, so this is (7 - pos) * 2: pos 0 gives 14 and
            // pos 6 gives 2. Unchanged digits get -1.
            changes[pos] = 7 - pos << 1;
         }

         previous[pos] = oldDigit;
         digits[pos] = newDigit;
         divisor /= 10;
      }

   }

   /**
    * duration must not be 0, since it divides. The angle runs from 384 to 640 as time goes from 0
    * to duration and holds at 640 after that. With duration 200 and time 100, the angle is 384 +
    * 25600 / 200 = 512. The eased magnitude is halved before it is applied in the direction of to.
    */
   private static int computeCurveA(int from, int to, int time, int duration) {
      int clamped = minInt(time, duration);
      int delta = to - from;
      int magnitude = absValue(delta);
      int sign = signum(delta);
      int angle = 384 + (clamped << 8) / duration;
      int eased = sinScaled(angle, magnitude) + magnitude;
      return from + sign * eased / 2;
   }

   /**
    * Uses a fixed delta of -48 over a fixed span of 500. The angle runs from 384 to 512 and holds
    * at 512 for later times; time 250 gives 384 + 64 = 448. The result is negated and is not
    * halved.
    */
   private static int computeCurveB(int from, int to, int time, int duration) {
      byte delta = -48;
      int clamped = minInt(time, 500);
      int magnitude = absValue(delta);
      int sign = signum(delta);
      int angle = 384 + (clamped << 7) / 500;
      int eased = sinScaled(angle, magnitude) + magnitude;
      return 0 + sign * eased;
   }

   /**
    * duration must not be 0. The angle runs from 0 to 128 as time goes from 0 to duration. The
    * result is from moved toward to by sinScaled of the full distance.
    */
   private static int computeCurveC(int from, int to, int time, int duration) {
      int clamped = minInt(time, duration);
      int delta = to - from;
      int angle = (clamped << 7) / duration;
      int eased = sinScaled(angle, absValue(delta));
      int sign = signum(delta);
      return from + eased * sign;
   }

   private static void clearFlags() {
      flagsB = 0;
      flagsC = 0;
   }

   /**
    * Writes are ignored in demo mode. bit must be in 0..31, since Java int shifts use only the low
    * 5 bits and bit 32 would alias bit 0.
    */
   private static void setFlag(int bit, boolean value) {
      if(!demoMode) {
         if(value) {
            flagsB |= 1 << bit;
         } else {
            flagsB &= ~(1 << bit);
         }

      }
   }

   private static boolean isFlagSetB(int bit) {
      // Reads report false in demo mode whatever the stored bits are.
      return demoMode?false:(flagsB & 1 << bit) != 0;
   }

   private static void setFlagHigh(int bit, boolean value) {
      if(!demoMode) {
         if(value) {
            flagsC |= 1 << bit;
         } else {
            flagsC &= ~(1 << bit);
         }

      }
   }

   private static boolean isFlagSetC(int bit) {
      // True only when the same bit is set in both flagsB and flagsC, and never in demo mode.
      return !isFlagSetB(bit)?false:(flagsC & 1 << bit) != 0;
   }

   // Writes the game state into data from offset on and returns the offset after it.
   private static int readSave(byte[] data, int offset) {
      // In demo mode nothing is written and the offset comes back unchanged. The reader in demo
      // mode also consumes nothing, so both sides must see the same demoMode.
      if(demoMode) {
         return offset;
      } else {
         // 100075 tags a valid save block
         offset = writeInt(data, offset, 100075);
         offset = writeInt(data, offset, dataA);
         offset = writeInt(data, offset, dataB);
         offset = writeInt(data, offset, dataC);
         offset = writeInt(data, offset, currentTick);
         offset = writeByte(data, offset, countC);
         offset = writeInt(data, offset, headerC);
         offset = writeByte(data, offset, alertLevel);
         offset = writeByte(data, offset, counterC);
         offset = writeByte(data, offset, aliveCount);
         offset = writeInt(data, offset, aliveTotal);
         offset = writeByte(data, offset, countA);
         offset = writeInt(data, offset, counterO);
         offset = writeByte(data, offset, counterF);
         offset = writeInt(data, offset, counterG);
         offset = writeInt(data, offset, actionTotal);
         offset = writeInt(data, offset, counterQ);
         offset = writeInt(data, offset, counterR);
         offset = writeInt(data, offset, counterS);
         offset = writeInt(data, offset, agility);
         offset = writeInt(data, offset, counterU);
         offset = writeInt(data, offset, counterV);
         offset = writeInt(data, offset, counterW);
         offset = writeInt(data, offset, bonusA);
         offset = writeInt(data, offset, bonusB);

         int slot;
         int cell;
         // Slots are written from freeCount-1 down to 0. Each slot holds 81 grid bytes, then 10
         // cell records of 5 bytes and 3 ints (17 bytes each), then idList, itemSlots, pathCol and
         // pathRow. The icon byte comes last because it sits in the loop's update clause. That
         // makes 81 + 170 + 4 + 1 = 256 bytes per slot.
         for(slot = freeCount; --slot >= 0; offset = writeByte(data, offset, icons[slot])) {
            for(cell = 81; --cell >= 0; offset = writeByte(data, offset, grid[slot][cell])) {
            }

            cell = 10;

            while(true) {
               --cell;
               if(cell < 0) {
                  break;
               }

               offset = writeByte(data, offset, actionState[slot][cell]);
               offset = writeByte(data, offset, cellOwners[slot][cell]);
               offset = writeByte(data, offset, cellLevels[slot][cell]);
               offset = writeByte(data, offset, cellStates[slot][cell]);
               offset = writeByte(data, offset, cellLinks[slot][cell]);
               offset = writeInt(data, offset, cellX[slot][cell]);
               offset = writeInt(data, offset, cellY[slot][cell]);
               offset = writeInt(data, offset, cellFlags[slot][cell]);
            }

            offset = writeByte(data, offset, idList[slot]);
            offset = writeByte(data, offset, itemSlots[slot]);
            offset = writeByte(data, offset, pathCol[slot]);
            offset = writeByte(data, offset, pathRow[slot]);
         }

         offset = writeByte(data, offset, itemA);
         offset = writeByte(data, offset, itemB);
         offset = writeByte(data, offset, activeSide);
         offset = writeInt(data, offset, activeFlags);

         // Item records run from itemCount-1 down to 0. The detail part is present only when slot
         // <= detailLimitA, and the extra part only when slot <= defaultDepth. freeCount,
         // itemCount and both limits must hold the same values when the block is read back, or
         // every later field is read from the wrong offset.
         for(slot = itemCount; --slot >= 0; ) {
            offset = writeInt(data, offset, unitHealth[slot]);
            offset = writeByte(data, offset, unitFlags[slot]);
            offset = writeByte(data, offset, drawOrder[slot]);
            offset = writeInt(data, offset, unitX[slot]);
            offset = writeInt(data, offset, unitY[slot]);
            offset = writeInt(data, offset, homeX[slot]);
            offset = writeInt(data, offset, homeY[slot]);
            offset = writeByte(data, offset, itemCol[slot]);
            offset = writeByte(data, offset, itemRow[slot]);
            offset = writeByte(data, offset, cardSlot[slot]);
            offset = writeByte(data, offset, cardIds[slot]);
            if(slot <= detailLimitA) {
               offset = writeInt(data, offset, detailX[slot]);
               offset = writeInt(data, offset, detailY[slot]);
               offset = writeInt(data, offset, detailW[slot]);
               offset = writeInt(data, offset, detailH[slot]);
               offset = writeByte(data, offset, cellType[slot]);
               offset = writeByte(data, offset, detailTypeB[slot]);
               offset = writeByte(data, offset, detailFlag[slot]);
               offset = writeInt(data, offset, detailDelayA[slot]);
               offset = writeInt(data, offset, detailDelayB[slot]);
               offset = writeInt(data, offset, detailDelayC[slot]);
               offset = writeInt(data, offset, detailDelayD[slot]);
               offset = writeInt(data, offset, detailDelayE[slot]);
               offset = writeByte(data, offset, detailFlagE[slot]);

               int frame;
               // For each frame from 15 down to 0, the detailFrameA byte is written before the
               // detailFrameB byte, because the B write sits in the update clause. The reader
               // keeps the same A-then-B order.
               for(frame = 16; --frame >= 0; offset = writeByte(data, offset, detailFrameB[slot][frame])) {
                  offset = writeByte(data, offset, detailFrameA[slot][frame]);
               }

               offset = writeInt(data, offset, codes[slot]);
               offset = writeInt(data, offset, detailPosB[slot]);
               offset = writeInt(data, offset, detailPosC[slot]);
               offset = writeByte(data, offset, detailFlagF[slot]);
            }

            if(slot <= defaultDepth) {
               offset = writeByte(data, offset, extraA[slot]);
               offset = writeByte(data, offset, extraB[slot]);
               // The percentOf result is stored in one byte, and the reader multiplies it by 100
               // on load.
               offset = writeByte(data, offset, percentOf(attackScores, slot));
               offset = writeByte(data, offset, percentOf(cardWeights, slot));
               offset = writeByte(data, offset, percentOf(extraValueC, slot));
               offset = writeByte(data, offset, extraC[slot]);
               offset = writeByte(data, offset, extraD[slot]);
               offset = writeByte(data, offset, extraE[slot]);
               offset = writeByte(data, offset, extraF[slot]);
               offset = writeByte(data, offset, extraG[slot]);
               offset = writeByte(data, offset, extraH[slot]);
               offset = writeByte(data, offset, extraI[slot]);
               offset = writeByte(data, offset, extraJ[slot]);
               offset = writeByte(data, offset, extraK[slot]);
               offset = writeInt(data, offset, cooldowns[slot]);
               offset = writeByte(data, offset, extraL[slot]);
               offset = writeByte(data, offset, extraM[slot]);
            }
         }

         return offset;
      }
   }

   // Reads the state written by readSave; falls back to defaults when the block tag does not match.
   private static int readSaveHeader(byte[] data, int offset) {
      if(demoMode) {
         resetLayers();
         return offset;
      } else {
         int tag = readInt(data, offset);
         offset += 4;
         // On a tag mismatch only the 4 tag bytes are consumed, and the returned offset points
         // just past them.
         if(tag != 100075) {
            resetLayers();
            return offset;
         } else {
            dataA = readInt(data, offset);
            offset += 4;
            dataB = readInt(data, offset);
            offset += 4;
            dataC = readInt(data, offset);
            offset += 4;
            currentTick = readInt(data, offset);
            offset += 4;
            // Single-byte fields come back as signed Java bytes, so only values in -128..127
            // survive a save and load unchanged.
            countC = data[offset++];
            headerC = readInt(data, offset);
            offset += 4;
            alertLevel = data[offset++];
            counterC = data[offset++];
            aliveCount = data[offset++];
            aliveTotal = readInt(data, offset);
            offset += 4;
            countA = data[offset++];
            counterO = readInt(data, offset);
            offset += 4;
            counterF = data[offset++];
            counterG = readInt(data, offset);
            offset += 4;
            actionTotal = readInt(data, offset);
            offset += 4;
            counterQ = readInt(data, offset);
            offset += 4;
            counterR = readInt(data, offset);
            offset += 4;
            counterS = readInt(data, offset);
            offset += 4;
            agility = readInt(data, offset);
            offset += 4;
            counterU = readInt(data, offset);
            offset += 4;
            counterV = readInt(data, offset);
            offset += 4;
            counterW = readInt(data, offset);
            offset += 4;
            bonusA = readInt(data, offset);
            offset += 4;
            bonusB = readInt(data, offset);
            offset += 4;

            int slot;
            int cell;
            for(slot = freeCount; --slot >= 0; icons[slot] = data[offset++]) {
               for(cell = 81; --cell >= 0; grid[slot][cell] = data[offset++]) {
               }

               cell = 10;

               while(true) {
                  --cell;
                  if(cell < 0) {
                     break;
                  }

                  actionState[slot][cell] = data[offset++];
                  cellOwners[slot][cell] = data[offset++];
                  cellLevels[slot][cell] = data[offset++];
                  cellStates[slot][cell] = data[offset++];
                  cellLinks[slot][cell] = data[offset++];
                  cellX[slot][cell] = readInt(data, offset);
                  offset += 4;
                  cellY[slot][cell] = readInt(data, offset);
                  offset += 4;
                  cellFlags[slot][cell] = readInt(data, offset);
                  offset += 4;
               }

               idList[slot] = data[offset++];
               itemSlots[slot] = data[offset++];
               // The label is not in the block. It is rebuilt by buildItemLabel after idList and
               // itemSlots for this slot have been read.
               itemLabels[slot] = buildItemLabel(slot);
               pathCol[slot] = data[offset++];
               pathRow[slot] = data[offset++];
            }

            itemA = data[offset++];
            itemB = data[offset++];
            activeSide = data[offset++];
            activeFlags = readInt(data, offset);
            offset += 4;

            for(slot = itemCount; --slot >= 0; ) {
               unitHealth[slot] = readInt(data, offset);
               offset += 4;
               unitFlags[slot] = data[offset++];
               drawOrder[slot] = data[offset++];
               unitX[slot] = readInt(data, offset);
               offset += 4;
               unitY[slot] = readInt(data, offset);
               offset += 4;
               homeX[slot] = readInt(data, offset);
               offset += 4;
               homeY[slot] = readInt(data, offset);
               offset += 4;
               itemCol[slot] = data[offset++];
               itemRow[slot] = data[offset++];
               cardSlot[slot] = data[offset++];
               // The stored cardIds byte is passed to setEntryType instead of being assigned to
               // cardIds directly.
               setEntryType(slot, data[offset++]);
               if(slot <= detailLimitA) {
                  detailX[slot] = readInt(data, offset);
                  offset += 4;
                  detailY[slot] = readInt(data, offset);
                  offset += 4;
                  detailW[slot] = readInt(data, offset);
                  offset += 4;
                  detailH[slot] = readInt(data, offset);
                  offset += 4;
                  cellType[slot] = data[offset++];
                  detailTypeB[slot] = data[offset++];
                  byte flag = data[offset++];
                  detailFlag[slot] = flag;
                  detailDelayA[slot] = readInt(data, offset);
                  offset += 4;
                  detailDelayB[slot] = readInt(data, offset);
                  offset += 4;
                  detailDelayC[slot] = readInt(data, offset);
                  offset += 4;
                  detailDelayD[slot] = readInt(data, offset);
                  offset += 4;
                  detailDelayE[slot] = readInt(data, offset);
                  offset += 4;
                  detailFlagE[slot] = data[offset++];

                  for(cell = 16; --cell >= 0; detailFrameB[slot][cell] = data[offset++]) {
                     detailFrameA[slot][cell] = data[offset++];
                  }

                  codes[slot] = readInt(data, offset);
                  offset += 4;
                  detailPosB[slot] = readInt(data, offset);
                  offset += 4;
                  detailPosC[slot] = readInt(data, offset);
                  offset += 4;
                  detailFlagF[slot] = data[offset++];
               }

               if(slot <= defaultDepth) {
                  extraA[slot] = data[offset++];
                  extraB[slot] = data[offset++];
                  // Each restored value is the stored byte times 100, so a stored 7 comes back as
                  // 700.
                  attackScores[slot] = data[offset++] * 100;
                  cardWeights[slot] = data[offset++] * 100;
                  extraValueC[slot] = data[offset++] * 100;
                  extraC[slot] = data[offset++];
                  extraD[slot] = data[offset++];
                  extraE[slot] = data[offset++];
                  extraF[slot] = data[offset++];
                  extraG[slot] = data[offset++];
                  extraH[slot] = data[offset++];
                  extraI[slot] = data[offset++];
                  extraJ[slot] = data[offset++];
                  extraK[slot] = data[offset++];
                  cooldowns[slot] = readInt(data, offset);
                  offset += 4;
                  extraL[slot] = data[offset++];
                  extraM[slot] = data[offset++];
               }
            }

            return offset;
         }
      }
   }

   /**
    * Restores defaults and then clears the flagsC bit at index difficulty.
    */
   private static void resetLayers() {
      resetAll();
      setFlagHigh(difficulty, false);
   }

   /**
    * Clears counters and per-slot data but leaves dataA, dataB and dataC untouched. Boards, then
    * cells, then slots are cleared, each pass running from freeCount-1 down to 0.
    */
   private static void resetAll() {
      currentTick = 0;
      countC = 0;
      headerC = 0;
      alertLevel = 0;
      counterC = 0;
      aliveCount = 0;
      aliveTotal = 0;
      countA = 0;
      counterO = 0;
      counterF = 0;
      counterG = 0;
      actionTotal = 0;
      counterQ = 0;
      counterR = 0;
      counterS = 0;
      agility = 0;
      counterU = 0;
      counterV = 0;
      counterW = 0;
      bonusA = 0;
      bonusB = 0;

      int slot;
      for(slot = freeCount; --slot >= 0; clearBoard(slot)) {
      }

      for(slot = freeCount; --slot >= 0; clearCells(slot)) {
      }

      for(slot = freeCount; --slot >= 0; clearSlot(slot)) {
      }

      itemA = 0;
      // Difficulty 0 starts on defaultCell and any other difficulty starts on playerSide. itemB
      // copies whichever was chosen.
      if(difficulty == 0) {
         activeSide = defaultCell;
      } else {
         activeSide = playerSide;
      }

      itemB = activeSide;
      activeFlags = 0;
      resetUnits();
   }

   private static void setScrollDefaults() {
      countdown2 = 512;
      // In state 9, colorTint keeps its current value and only countdown2 is reset.
      if(state != 9) {
         colorTint = 512;
      }

   }

   /**
    * Milliseconds on clock since the last startTimer call.
    */
   private static int elapsedTime() {
      return clock.millis() - elapsed;
   }

   /**
    * Records the start time on clock and zeroes totalAvatars along with the new span.
    */
   private static void startTimer(int from, int to, int span) {
      timerFrom = from;
      timerTo = to;
      timerSpan = span;
      elapsed = clock.millis();
      totalAvatars = 0;
   }
}
