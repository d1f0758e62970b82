import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener
{
	private static int baseSpeed = 70;
	
	private static AppTHQPrison instance;
	private static Object lock = new Object();
	private static byte[] buffer;
	private static int counter;
	private static int screenWidth;
	private static int screenHeight;
	private static int frameCount;
	private static int[] counters = new int[72];
	private static int keyCount;
	private static Object[] slots2 = new Object[54];
	private static int focusIndex3 = -1;
	private static final byte[] keyTable = new byte[54];
	private static int selectedIndex = -1;
	private static boolean audioLoaded;
	private static int stage = 1;
	private static int[] cellCounts = new int[129];
	private static int actionArg;
	private static int cursorX;
	private static boolean paused;
	private static boolean paused2;
	private static boolean dirty;
	private static long startTime;
	private static boolean dirty2;
	private static boolean dirty3;
	private static byte[][] frameTable;
	private static byte[][] imageInfo;
	private static byte[][] extraData;
	private static Image[] images;
	private static byte[] imageUsed;
	private static int imageCount;
	private static byte[] saveData;
	private static int saveIndex;
	private static int frameDelay;
	private static boolean demoRunning;
	private static byte[][][] frameSprites;
	private static byte[][][] frames;
	private static byte[][] charClassTable;
	private static byte[][][] animFrames3;
	private static int stage2;
	private static long lastTickTime;
	private static short[] chunkSizes;
	private static byte[] animFrames;
	private static byte[] bufferFlags;
	private static int languageCount;
	private static String appKey;
	private static int languageIndex;
	private static String label;
	private static short[] animFrames2;
	private static char alignMode;
	private static int adlerSum;
	private static int comboCount;
	private static int menuCursor;
	private static int buildIndex;
	private static int loadStep;
	private static boolean autoMode;
	private static volatile boolean loaded;
	private static byte[][] levelMaps;
	private static int[] history;
	private static int state;
	private static int drawState;
	private static int[] itemTypes;
	private static int[] indexMap;
	private static int defaultValue;
	private static int bonusScore;
	private static GlyphSlot currentPanel;
	private static boolean layoutDirty;
	private static int inputState;
	private static int[] links;
	private static String pendingText;
	private static int backgroundOffset;
	private static StringBuffer textBuffer;
	private static StringBuffer bodyBuffer;
	private static boolean demoMode;
	private static String bangText;
	private static String menuItemUrl;
	private static int checkpoint;
	private static boolean confirmed;
	
	private static long[] openList;
	private static long[] closedList;
	private static int openCount;
	private static int closedCount;
	private static int goalX;
	private static int goalY;
	private static int startX;
	private static int startY;
	
	private static int accumulator;
	private static byte ammo2;
	private static byte flagsB;
	private static byte[] cellValues;
	private static int costLimit;
	private static byte slotA;
	private static byte slotB;
	private static byte slotC;
	private static byte slotD;
	private static int focusIndex;
	private static int targetIndex;
	private static byte commandType;
	private static byte chosenItem;
	private static int enemyEnd;
	private static byte[] unitFlags;
	private static int[] unitX;
	private static int[] unitY;
	private static byte[] itemCol;
	private static byte[] itemRow;
	private static byte[] cardIds;
	private static int currentMap;
	private static byte playerSide;
	private static byte activeSide;
	private static int countA;
	private static int countB;
	private static int lockIndex;
	private static int gameLevel;
	private static byte dirtyFlags;
	private static boolean hasShield;
	private static int eventType;
	private static boolean hasPending;
	private static int difficulty;
	private static int chosenOutcome;
	private static boolean dirtyFlag;
	private static int cursorX3;
	private static int cursorY2;
	private static String buttonLabel4;
	private static boolean optionFlag;
	private static int checkValue;
	private static boolean freeContentEnabled;
	private static int pickValue;
	
	private static final boolean runCommand(int code)
	{
		switch(code)
		{
			case 0:
			{
				return false;
			}
			case -3:
			{
				return true;
			}
			case -2:
			{
				code = history[state];
				code = indexMap[code];
				handleAction(code);
				return true;
			}
			case -1:
			{
				state = 0;
				clearMarks();
				exitApp();
				return true;
			}
			case -4:
			{
				code = links[state];
				enterPage(code, true);
				return true;
			}
			default:
			{
				// Codes from 95 up index the command table. Other positive codes open a page.
				if(code >= 95)
				{
					// Walk the command's entries until one whose condition holds
					code = readPackedValue(2, code - 95, 0);
					int entry = 0;
					
					do
					{
						// Each entry packs the condition in bits 0-7, the action in bits 8-15 and
						// the next command in bits 16 and up. A list must end with an entry whose
						// condition holds, or the walk reads past it.
						entry = readPackedValue(3, code++, 0);
					}
					while(!checkCondition(entry & 255));
					
					performAction((entry >> 8) & 255);
					// Chains to the next command. A next command of 0 stops the chain.
					runCommand(entry >>> 16);
					
					return true;
				}
				enterPage(code, false);
			}
		}
		return true;
	}
	
	private static final boolean checkCondition(int code)
	{
		boolean result = true;
		
		switch(code & 127)
		{
			case 1:
			{
				result = slotD > 1;
				break;
			}
			case 2:
			{
				result = slotA >= 0 ||
					   slotB >= 0 ||
					   slotC >= 0 ||
					   slotD >= 0;
				break;
			}
			case 3:
			{
				result = slotA >= 0;
				break;
			}
			case 4:
			{
				result = languageCount > 1;
				break;
			}
			case 5:
			{
				result = instance.getCurrentValue() != languageIndex;
				break;
			}
			case 6:
			{
				result = true;
				break;
			}
			case 7:
			{
				result = loaded && autoMode;
				break;
			}
			case 8:
			{
				result = false;
				break;
			}
			case 9:
			{
				result = countB > 0 || countA > 0;
				break;
			}
			case 10:
			{
				result = eventType >= 0;
				break;
			}
			case 11:
			{
				result = hasPending;
				break;
			}
			case 12:
			{
				result = difficulty == 0 && !isFlagSetB(difficulty);
				break;
			}
			case 13:
			{
				result = false;
				break;
			}
			case 14:
			{
				result = !isUnlocked(260) && lockIndex < 0;
				break;
			}
			case 15:
			{
				// This condition also plays track 0 every time it is evaluated.
				playTrack(0);
				result = isOptionSet(8);
				break;
			}
			case 16:
			{
				result = true;
				break;
			}
			case 17:
			{
				result = isFlagSetB(difficulty);
				break;
			}
			case 18:
			{
				result = isFlagSetC(difficulty);
				break;
			}
			case 19:
			{
				result = isSelectableTile();
				break;
			}
			case 20:
			{
				result = !isSelectableTile() && 
					   activeSide != playerSide && 
					   focusIndex >= 0;
				break;
			}
			case 21:
			{
				result = true;
				break;
			}
			case 22:
			{
				result = false;
				break;
			}
			case 23:
			{
				result = isLoaded();
				break;
			}
			case 24:
			{
				result = buttonLabel4 != null;
				break;
			}
			case 25:
			{
				result = isOptionSet(2);
				break;
			}
			case 26:
			{
				result = hasAvailableItem();
				break;
			}
			case 27:
			{
				// True when none of the four cells holds a value
				byte value;
				int turn;

				turn = 4;
				result = false;

				do
				{
					if(--turn < 0) 
					{
						result = true;

						break;
					}

					value = cellAt(currentMap, turn);
				}
				while(value < 0);

				break;
			}
			case 28:
			{
				result = focusIndex < 0 && 
					   commandType != 7 &&
					   chosenItem >= 1 && 
					   chosenItem <= 8;
				break;
			}
			case 29:
			{
				result = chosenOutcome < 0;
				break;
			}
			case 30:
			{
				String str;
				
				boolean loadedByAlign = false;
				
				if((str = ((MIDlet)instance).getAppProperty("Multi-Language-Options")) == null)
				{
					label = "en,de,es,fr,it";
				}
				else
				{
					String str2 = str.trim();
					int count = countTokens(str2);
					int i = 0;
					
					StringBuffer tmp = new StringBuffer();
					
					while(i < count)
					{
						String value = splitCsvField(str2, i++, ',');
						
						if(indexOfToken("en,de,es,fr,it", 
										value) != -1)
						{
							if(tmp.length() != 0)
							{
								tmp.append(",");
							}
							
							tmp.append(value);
						}
					}
					label = tmp.toString();
				}
				
				languageCount = countTokens(label);
				languageIndex = -1;
				
				if(languageCount == 1)
				{
					setLanguageIndex(0);
				}
				else
				{
					loadGameState("la");
					
					if(languageIndex < 0 || languageIndex >= languageCount)
					{
						loadedByAlign = true;
						
						selectDeviceLocale();
						
						if(languageIndex == -1)
						{
							setLanguageIndex(0);
						}
					}
					else
					{
						setLanguageIndex(languageIndex);
					}
				}
				
				// True only when no valid saved language was found and the device locale was
				// tried. As a side effect, this sets the active language.
				result = loadedByAlign;
				break;
			}
			case 31:
			{
				result = !isStateBit(difficulty);
				break;
			}
			case 32:
			{
				result = isUnlocked(232);
				break;
			}
			case 33:
			{
				result = freeContentEnabled;
				break;
			}
			case 34:
			{
				result = isMenuState(pickValue);
				break;
			}
			case 35:
			{
				result = confirmed;
				break;
			}
			case 36:
			{
				result = true;
				break;
			}
			case 37:
			{
				result = activeSide == playerSide && 
					   targetIndex >= enemyEnd &&
					   unitFlags[targetIndex] == 17;
				break;
			}
			case 38:
			{
				result = activeSide == playerSide && 
					   targetIndex >= enemyEnd &&
					   unitFlags[targetIndex] >= 11 && 
					   unitFlags[targetIndex] <= 16;
				break;
			}
			case 39:
			{
				result = activeSide == playerSide &&
					   targetIndex >= enemyEnd &&
					   unitFlags[targetIndex] >= 11 && 
					   unitFlags[targetIndex] <= 16;
				break;
			}
			case 40:
			{
				result = getBlockReason() < 0;
				break;
			}
			case 41:
			{
				result = !hasSelection();
				break;
			}
			case 42:
			{
				result = (byte)findItemSlot(buildIndex) != activeSide;
				break;
			}
			case 43:
			{
				result = getUnlockStatus() < 0;
				break;
			}
			case 44:
			{
				result = difficulty > 0 && 
					   focusIndex < 0 && 
					   activeSide != playerSide && 
					   chosenItem == 0 && 
					   computeSlotIndex() > 1;
				break;
			}
			case 45:
			{
				int slot = findItemSlot(buildIndex);
				
				result = !hasSelection() ||
					   (slot != activeSide);
				break;
			}
			case 46:
			{
				result = false;
				break;
			}
			case 47:
			{
				result = true;
				break;
			}
			case 48:
			{
				result = demoMode;
				break;
			}
			case 49:
			{
				result = demoMode;
				break;
			}
			case 50:
			{
				result = isMenuState(checkpoint);
				break;
			}
			case 51:
			{
				result = optionFlag;
				break;
			}
			case 52:
			{
				result = isMenuState(checkValue);
				break;
			}
			case 53:
			{
				result = instance.history[state] == 0;
				break;
			}
		}
		
		// Codes above 127 test the negated condition
		if(code > 127)
		{
			return !result;
		}
		
		return result;
	}
	
	private static void updateInputState()
	{
		int value;
		
		if(currentPanel != null)
		{
			value = currentPanel.getSelectedItem();
			
			// -128 means no selection. Selecting nothing triggers a full board check instead of a
			// mark.
			if(inputState != value)
			{
				unmarkCell(itemTypes[0]);
				unmarkCell(itemTypes[5]);
				
				if(value != -128)
				{
					inputState = value;
					markCell(value);
				}
				else
				{
					inputState = -128;
					validateBoard();
				}
				
				markDirty(true);
			}
		}
	}
	
	static final void validateBoard()
	{
		// The marks are rebuilt only when a listed cell's condition disagrees with whether it is
		// marked. While layoutDirty is set, nothing is checked.
		if(!layoutDirty)
		{
			byte[] levelMap = levelMaps[state];
			
			loop:
			{
				// Nine rows of eight bits give cells 0-71, with cell = row * 8 + bit. For example,
				// row 2 bit 3 is cell 19.
				for(int row = 0, mask; row < 9; row++)
				{
					mask = levelMap[row];
					
					for(int bit = 0, cell = row << 3; bit < 8; bit++, cell++)
					{
						if((mask & (1 << bit)) != 0)
						{
							if(checkCondition(lookupValue(cell) & 255))
							{
								if(!isMarked(cell))
								{
									break loop;
								}
							}
							else if(isMarked(cell))
							{
								break loop;
							}
						}
					}
				}
				
				return;
			}
			
			clearMarks();
			refreshMarks();
			markDirty(true);
		}
	}
	
	private static final int lookupValue(int cell)
	{
		// State is in the low 16 bits and cell in the high bits. For example, state 3 and cell 19
		// give 19 << 16 | 3 = 1245187.
		int key = state | (cell << 16);
		int index = -1;
		
		for(int j = 0, limit = chunkSizes[4] & 65535; j < limit; j++) 
		{
			if(readPackedValue(4, j, 0) == key)
			{
				index = j;
				
				break;
			}
		}
		
		// A cell with no entry yields 0. checkCondition has no case 0, so such a cell always
		// counts as visible.
		return index == -1 ? 0 : readPackedValue(4, index, 1);
	}
	
	private static final void refreshMarks()
	{
		// The first pass (i = 1) fills the type-2 list, the second pass marks the single-slot
		// types.
		for(int i = 1; i >= 0; i--)
		{
			byte[] levelMap = levelMaps[state];
			
			for(int row = 0, mask; row < 9; row++)
			{
				mask = levelMap[row];
				
				for(int bit = 0, cell = row << 3; bit < 8; bit++, cell++)
				{
					if((mask & (1 << bit)) != 0)
					{
						boolean isBonus = readPackedValue(1, cell, 0) == 2;
						
						if(i != 0 && isBonus || i == 0 && !isBonus)
						{
							if(checkCondition(lookupValue(cell) & 255))
							{
								markCell(cell);
							}
						}	
					}
				}
			}
			
			if(i == 0)
			{
				// Forcing -128 first makes updateInputState see a change and re-mark the panel's
				// selection.
				inputState = -128;
				
				updateInputState();
				
				break;
			}
			
			int selected;
			
			// Clamps the saved list selection to the last listed entry. For example, five entries
			// and a saved 7 give 4.
			if((selected = history[state]) > 0)
			{
				if(selected > defaultValue - 1)
				{
					history[state] = defaultValue - 1;
				}
			}
		}
	}
	
	/**
	 * Type-2 cells are appended to a growing list, with no duplicate check. Every other type holds
	 * one cell per slot and replaces the old one.
	 */
	private static void markCell(int cell)
	{
		int type = readPackedValue(1, cell, 0);
		
		if(type == 2)
		{
			indexMap[defaultValue++] = cell;
		}
		else
		{
			itemTypes[type] = cell;
		}
	}
	
	/**
	 * Ignores the -128 sentinel. For type 2, only the first matching list entry is removed and the
	 * tail shifts down.
	 */
	private static void unmarkCell(int cell)
	{
		if(cell == -128)
		{
			return;
		}
		
		int type = readPackedValue(1, cell, 0);
		
		if(type == 2)
		{
			for(int i = 0; i < defaultValue; i++)
			{
				if(indexMap[i] == cell)
				{
					System.arraycopy(indexMap, 
									 i + 1, 
									 indexMap, 
									 i, 
									 indexMap.length - (i + 1));
					defaultValue--;
					break;
				}
			}
		}
		else
		{
			itemTypes[type] = -128;
		}
	}
	
	private static final boolean isMarked(int cell)
	{
		int type = readPackedValue(1, cell, 0);
		
		if(type == 2)
		{
			for(int i = 0; i < defaultValue; i++)
			{
				if(indexMap[i] == cell)
				{
					return true;
				}
			}
		}
		else
		{
			if(itemTypes[type] == cell)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * -128 marks an empty slot in itemTypes.
	 */
	private static final void clearMarks()
	{
		defaultValue = 0;
		
		for(int i = 0; i < itemTypes.length; i++)
		{
			itemTypes[i] = -128;
		}
	}
	
	private static void openPlatformUrl()
	{
		if(pendingText != null)
		{
			// Any exception from the platform request is discarded. A null pendingText does
			// nothing.
			try
			{
				instance.platformRequest(pendingText);
			}
			catch (Exception ex) {}
		}
	}
	
	// Advances the seed and returns a non-negative pseudo-random value
	private static int nextRandom()
	{
		// Operator precedence makes this (seed + 138805) XOR the constant.
		backgroundOffset = backgroundOffset + 138805 ^ 0x36728ae2;
		// Evaluates as (seed * multiplier + 11) masked to clear the sign bit, so the result is
		// never negative.
		return backgroundOffset * 612124363 + 11 & Integer.MAX_VALUE;
	}
	
	/**
	 * Steps the seed the same way as nextRandom without producing a value.
	 */
	private static void advanceRandom()
	{
		backgroundOffset = backgroundOffset + 138805 ^ 0x36728ae2;
	}
	
	private static void appendFormatted(StringBuffer buffer, int index, int total, String suffix)
	{
		// Nothing is written for a single item. Otherwise buffer is cleared and refilled.
		if(total <= 1)
		{
			return;
		}

		String text = formatMessage(161, intToString(index), intToString(total), null, null, null, null, null, null);

		buffer.setLength(0);
		buffer.append("{h}").append(text).append(" "); 

		if (suffix != null)
		{
			buffer.append(suffix).append('|').append('|');
		}
	}
	
	private static void setBuffer(String data)
	{
		textBuffer.setLength(0);
		textBuffer.append(data);
	}
	
	/**
	 * Builds the message in the shared textBuffer. Each call overwrites it, as does setBuffer, so
	 * callers must take the returned string before formatting again.
	 */
	private static String formatMessage(int code, String arg0, String arg1, String arg2, String arg3,
			 String arg4, String arg5, String arg6, String arg7)
	{
		textBuffer.setLength(0);
		textBuffer.append(getCachedString(code));

		if(arg0 != null)
		{
			replaceNumberedTokens(textBuffer, 0, arg0);
		}
		if(arg1 != null)
		{
			replaceNumberedTokens(textBuffer, 1, arg1);
		}
		if(arg2 != null)
		{
			replaceNumberedTokens(textBuffer, 2, arg2);
		}
		if(arg3 != null)
		{
			replaceNumberedTokens(textBuffer, 3, arg3);
		}
		if(arg4 != null)
		{
			replaceNumberedTokens(textBuffer, 4, arg4);
		}
		if(arg5 != null)
		{
			replaceNumberedTokens(textBuffer, 5, arg5);
		}
		return textBuffer.toString();
	}
	
	private static String intToString(int value)
	{
		bodyBuffer.setLength(0);
		bodyBuffer.append(value);
		return bodyBuffer.toString();
	}
	
	/**
	 * Zero and positive values get a plus sign, so 0 gives "+0" and -3 gives "-3".
	 */
	private static String signedIntToString(int value)
	{
		bodyBuffer.setLength(0);
		
		if(value >= 0)
		{
			bodyBuffer.append("+");
		}
		
		bodyBuffer.append(value);
		
		return bodyBuffer.toString();
	}
	
	private static int computeDirection(boolean tmp)
	{
		// Each game action is paired with its keypad digit code. Up is tested first, so it wins
		// when several keys are held.
		if(isKeyHeld(1) || isKeyInMask(50))
		{
			return 1;
		}
		
		if(isKeyHeld(6) || isKeyInMask(56))
		{
			return 4;
		}
				
		if(isKeyHeld(2) || isKeyInMask(52))
		{
			return 8;
		}
		
		if(isKeyHeld(5) || isKeyInMask(54))
		{
			return 2;
		}
		
		return 0;
	}
	
	private static boolean isSpecialItem(int code)
	{
		return (mapKeyToAction(code) == 8 || code == 53);
	}
	
	private static void clearScreenState()
	{
		playTrack(0);
	}
	
	private static void resetScreenState()
	{
		playTrack(0);
	}
	
	 private static void initDemoMode()
    {
	    boolean isLoaded = loadProperties("/demo-mode.txt");
	    String errorMessage;
	    int stateIndex;
	    
	    // On a failed load, drawState is set to 77 and demoMode keeps its previous value.
	    if(!isLoaded)
	    {
		    errorMessage = "Demo mode initialization failed!";   	    
	    	stateIndex = 77;
	    	
	    	drawState = stateIndex;
	    	
	    	return;
	    }
	    
	    demoMode = "TRUE".equals(getProperty("DemoModeEnabled"));
	    
	    if(demoMode)
	    {
	    	String suffix = appKey;
	    	
	    	// The property keys are suffixed with appKey, for example "MenuItem-" followed by
	    	// appKey.
	    	setBuffer("MenuItem-");
	    	textBuffer.append(suffix);
	    	
	    	bangText = getProperty(textBuffer.toString());
	    	
	    	setBuffer("Url-");
	    	textBuffer.append(suffix);
	    	
	    	menuItemUrl = getProperty(textBuffer.toString());
	    }
    }
    
    private static void enableSound()
    {
    	confirmed = true;
    	
    	setVolumeEnabled(!isVolumeOn());
    	
    	markDirty(true);
    }
    
    private static void resetGameState()
    {
    	gameLevel = 0;
    	dirtyFlags = 0;
    	hasShield = false;
    	
    	clearFlags();
    	setScrollDefaults();
    	resetCounters();
    	
    	resetState();
    	
    	dirtyFlag = false;
    }
    
    // A* search from the card's cell to (x1, y1); returns 1 when the goal is reached,
    // 2 when only a partial path was traced and 0 on failure
    private static int findPath(int cardId, int x1, int y1, boolean flag4)
	{
    	// Both lists are allocated once, with room for 256 nodes each.
    	if(openList == null)
    	{
    		openList = new long[256];
    		closedList = new long[256];
    	}
    	
    	openCount = 0;
    	closedCount = 0;
    	
		byte currentX = itemCol[cardId];
		byte currentY = itemRow[cardId];
		int targetX = unitX[cardId];
		int targetY = unitY[cardId];
		
		startX = currentX;
		startY = currentY;
		setIsoOrigin(currentX, currentY);
		projectFixed(cursorX3, cursorY2);
		
		// The first step from the start in this direction is the cheapest
		int i = directionMask(targetX - cursorX3, targetY - cursorY2);
		goalX = currentX + flagsToDx(i);
		goalY = currentY + flagsToDy(i);
		
		addNode(-1, currentX, currentY, currentX, currentY, x1, y1);
		
		int x;
		int y;
		boolean ret;
		
		do
		{
			long[] open = openList;
			int count = openCount;
			long[] array = open;
			int result = Integer.MAX_VALUE;
			int index = -1;
			// Scans from the newest node down and replaces only on a strictly lower cost, so ties
			// go to the most recently added node.
			for(int j = count - 1; j >= 0; j--)
			{
				int v = getNodeCost(array, j);
				if(v < result)
				{
					result = v;
					index = j;
				}
			}

			int bestIndex = index;
			if(index == -1)
			{
				return 0;
			}
			
			x = getNodeX(openList, bestIndex);
			y = getNodeY(openList, bestIndex);
						
			int i2;
			// When the closed list is full, the search stops and traces a path to the last node it
			// closed.
			if(closedCount == 256)
			{
				i2 = -1;
			} 
			else
			{
				long v = openList[bestIndex];
				
				// Shifting the tail down keeps the open list packed and in insertion order, which
				// the tie rule above depends on.
				if(openCount > bestIndex + 1)
				{
					long[] array2 = openList;
					int min = bestIndex + 1;

					for(int j = 0, max = (openCount - bestIndex) - 1; j < max; )
					{
						array2[(min + j) - 1] = array2[min + j];
						j++;
					}
				}

				openCount--;
				closedList[closedCount] = v;
				
				i2 = ++closedCount - 1;
			}
			
			if(i2 == -1)
			{
				int last = closedCount - 1;
				
				if(tracePath(cardId, getNodeX(closedList, last), getNodeY(closedList, last)))
				{
					return 2;
				}
				
				return 0;
			}
			
			if(getNodeCost(closedList, bestIndex) > 256)
			{
				if(tracePath(cardId, x, y))
				{
					return 2;
				}
				
				return 0;
			}
			
			if(x == x1 && y == y1)
			{
				if(tracePath(cardId, x, y))
				{
					return 1;
				}
				
				return 0;
			}
			
			// Neighbours are tried in the order up, right, down, left. A false result means the
			// open list is full, which ends the loop and keeps a partial path.
			ret = tryStep(cardId, i2, x, y, x, y - 1, x1, y1, flag4);
			
			if(ret)
			{
				ret = tryStep(cardId, i2, x, y, x + 1, y, x1, y1, flag4);
			}
			
			if(ret)
			{
				ret = tryStep(cardId, i2, x, y, x, y + 1, x1, y1, flag4);
			}
			
			if(ret)
			{
				ret = tryStep(cardId, i2, x, y, x - 1, y, x1, y1, flag4);
			}
		}
		while(ret);

		tracePath(cardId, x, y);
		
		return 2;
	}
    
    /**
     * Walks back from (dx, dy) to the card's cell along the stored parent directions. It adds a
     * move at the end cell and wherever the direction changes, so the moves come out end first.
     * Returns false if a cell on the way is not in the closed list. When the end is the card's own
     * cell, no moves are added.
     */
    private static final boolean tracePath(int cardId, int dx, int dy)
    {
    	int currentX;
		int currentY;
		
		int index;
		int currentNode = -1;

		clearMoves(cardId);
		currentX = itemCol[cardId];
		currentY = itemRow[cardId];
		
		while((dx != currentX) || (dy != currentY))
		{
			 if((index = findNodeIndex(closedList, closedCount, dx, dy)) < 0)
			 {
				 return false;
			 }
			 
			 int j = getNodeDir(closedList, index);
			 
			 if(currentNode < 0 || j != currentNode)
			 {
				 addMove(cardId, (byte)dx, (byte)dy);
			 }
			 
			 currentNode = j;

			 dx += flagsToDx(j);
			 dy += flagsToDy(j);
		}
		
    	return true;
    }
    
    /**
     * Returns false only when a new node could not be added because the open list is full. Closed
     * or blocked cells are skipped and still return true.
     */
    private static final boolean tryStep(int cardId, int parent, int p1, int p2, int x1, int y1, int x2, int y2, boolean flag)
    {
		int index;

		if(findNodeIndex(closedList, closedCount, x1, y1) == -1) 
		{
			if(!isCellBlocked(cardIds[cardId], x1, y1, cardId, flag))
			{
				if((index = findNodeIndex(openList, openCount, x1, y1)) == -1)
				{
					boolean added;
					
					added = addNode(parent, p1, p2, x1, y1, x2, y2);

					if(!added)
					{
						return false;
					}
				}
				else
				{
					// When an open node is reached more cheaply, its g, total and parent direction
					// are rewritten, but its estimate is kept from bits 4-11.
					int oldCost = getNodeG(openList, index);
					int newCost = getNodeG(closedList, parent) + 1;
	
					if(newCost < oldCost)
					{
						long h = (int)((openList[index] & 0xff0L) >> 4);
						long dir = directionMask(p1 - x1, p2 - y1);
	
						openList[index] = (long)x1 << 36 | (long)y1 << 28 | newCost + h << 20 | newCost << 12 | h << 4 | dir;
					}
				}    			
			}
		}
		
		return true;
	}
    
    private static final boolean addNode(int closedIndex, int x1, int y1, int x2, int y2, int destX, int destY)
    {
		long stepCost;
		long dir;
		long g;
		long h;

		if(openCount == 256)
		{
			return false;
		}

		if((x1 == startX && y1 == startY) && 
			(x2 == goalX && y2 == goalY))
		{
			stepCost = 1;
		}
		else
		{
			stepCost = 4;
		}

		// The stored direction points from the node back to its parent, so an unchanged direction
		// means a straight continuation.
		int previousDir = closedIndex < 0 ? 0 : getNodeDir(closedList, closedIndex);
		
		// Turning costs one more
		if((dir = directionMask(x1 - x2, y1 - y2)) != previousDir)
		{
			stepCost++;
		}

		// The root node has g 0. A child costs its parent's g plus 1 for the first step from the
		// start towards goal, 4 for any other step, and 1 more when it turns.
		g = closedIndex == -1 ? 0 : getNodeG(closedList, closedIndex) + stepCost;

		h = absValue(x2 - destX) + absValue(y2 - destY);
		// Worked example: a node at (3,5) with g 6 and destination (7,2) gets h = 4 + 3 = 7 and
		// total cost 13. Each field has 8 bits, so g + h must stay below 256 or it spills into the
		// y field.
		openList[openCount] = (long)x2 << 36 | (long)y2 << 28 | g + h << 20 | g << 12 | h << 4 | dir;
		
		openCount++;
		
		return true;
	}
	
    /**
     * Searches from the newest entry down and returns -1 when no node has (x, y).
     */
    private static final int findNodeIndex(long[] nodes, int count, int x, int y)
    {
		int i = count - 1;
		
		while(i >= 0)
		{
			int tmp;
			
			if((tmp = getNodeX(nodes, i)) == x)
			{
				 if((tmp = getNodeY(nodes, i)) == y)
				 {
					 break;
				 }
			}

			i--;
		}

		return i;
    }
    
    // Node layout: x in bits 36-43, y in 28-35, total cost in 20-27,
    // path cost in 12-19, estimate in 4-11, direction in 0-3
    private static final int getNodeX(long[] nodes, int index)
    {
    	return (int)((nodes[index] & 0xff000000000L) >> 36);
    }
    
    private static final int getNodeY(long[] nodes, int index)
    {
    	return (int)((nodes[index] & 0x0ff0000000L) >> 28);
    }
    
    private static final int getNodeCost(long[] nodes, int index)
    {
    	return (int)((nodes[index] & 0xff00000L) >> 20);
    }
    
    private static final int getNodeG(long[] nodes, int index)
    {
    	return (int)((nodes[index] & 0xff000L) >> 12);
    }
    
    private static final int getNodeDir(long[] nodes, int index)
    {
    	return (int)(nodes[index] & 0xfL);
    }
    
    private static int advanceCounter(int i)
    {
    	// Clamps the new value to 0..costLimit and returns the change. For example, accumulator 5,
    	// costLimit 8 and i 12 store 8 and return 3.
    	int old = accumulator;
    	
		int val = accumulator = clampInt(i, 0, costLimit);
 	
    	return val - old;
    }
    
    private static int computeIndex(int i, int i1)
    {
    	// Rows are 10 wide and i1 is one-based. For example, (3, 2) gives 13.
    	return i + (i1 - 1) * 10;
    }
    
    private static boolean hasFlagB(int i)
    {
        // Byte sign extension makes any i from 8 to 31 test bit 7.
        if((flagsB & (1 << i)) != 0)
		{
            return true;
        }
		else
		{
            return false;
        }
    }
    
    private static boolean hasFlagA(int i)
    {
        if((ammo2 & (1 << i)) != 0)
		{
            return true;
        }
		else
		{
            return false;
        }
    }
    
    private static boolean isAboveThreshold(byte b, int i)
    {
        // The byte argument b is passed as the row and i as the column.
        if(cellValues[computeIndex(i, b)] > accumulator)
		{
            return true;
        }
		else
		{
            return false;
        }
    }
}
