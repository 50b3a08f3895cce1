/*
 * A MIDP game canvas that runs its own fixed-rate frame loop, owns a single media Player for
 * sounds unpacked from one resource, turns key events into bit masks, and supplies static helpers
 * for little-endian stream reads, record-store slots and word-wrapped text. Each pass of run()
 * calls updateState, repaints, calls processKey, then waits out frameDelay. Sound data flows from
 * mapData, a per-track list of sound indices, and attributes, which holds an offset/length pair
 * per sound in resource "S0", into in-memory soundData streams; music is rebuilt from one of those
 * streams whenever a different sound must play. Key events pass through mapKeyToIndex and
 * activeTable into keyBits and the two 16-entry ring buffers that share keyBufferIndex.
 */
package MACH;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most fields are plain public state shared with other game code; the members below are the loop,
 * sound, key, storage and text machinery.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public long frameDelay;
	public long frameCount;
	public boolean finished = false;
	public long lastTime = 0L;
	public static int screenWidth = 128;
	public static int maxValue = 127;
	public int messageState = 0;
	public int pendingCommand = 0;
	public Command leftCommand = null;
	public Command cancelCommand = null;
	public Command cancelCommand2 = null;
	public Command helpCommand = null;
	public StringBuffer firstText = null;
	public StringBuffer rightLabel = null;
	public int commandsAdded = 0;
	/**
	 * Soft commands act as pseudo key codes: 32768 and 32769 stored in pendingCommand are the same
	 * values mapKeyToIndex turns into indices 32 and 33, while cancelCommand2 and helpCommand are
	 * ignored.
	 */
	private CommandListener commandListener = new CommandListener() {
		public void commandAction(Command command, Displayable displayable) {
			if (command == cancelCommand2 || command == helpCommand) {
				return;
			}

			if (command == leftCommand) {
				pendingCommand = 32768;
			} else if (command == cancelCommand) {
				pendingCommand = 32769;
			}
		}
	};
	public int frame = 0;
	public Graphics bufferGraphics2;
	public Image bufferImage;
	public Graphics bufferGraphics;
	public int phase = 0;
	public int cursor = 0;
	public int mode = 1;
	public byte currentTrack;
	public byte effectsVolume;
	public byte[] mapData;
	public byte colorFlag;
	public byte[] soundTypes;
	public StringBuffer[] labels2;
	public short[] attributes;
	public int segmentIndex = 0;
	public Player music;
	public ByteArrayInputStream[] soundData;
	public int loadedSound;
	public int animationTick = 0;
	public static Font font;
	public static int maxTextWidth;
	public static StringBuffer[] labels3;
	public static int textOffset;
	public static int imageWidth;
	public static int imageHeight;
	public int heldKeys2;
	public int keyBufferIndex;
	public int keyBits;
	public int heldKeys;
	public int[] keyBuffer;
	public int[] keyTimes;
	public int currentKeys;
	public int previousKeys;
	public int keyPressState;
	public int lastKeyCode;
	public int prevKeys;
	public int charIndex;
	public int[] activeTable;
	public RandomSource animA;
	public RandomSource random;
	public int cameraPos;
	public int cameraDepth;
	public int scrollX;
	public int roundTimer;
	public int health;
	public byte mark;
	public long seed;
	public int[] iconIds = { 720896, -1, 720897 };
	public int[] durations = { 2000, 2000, 2000 };
	public RandomSource clock;
	public int currentScreen = 26;
	public int lastRow = 0;
	public int defaultRowCount = 26;
	public int menuSelected;
	public int flags = 0;
	public int itemHeight = 0;
	public byte direction = 0;
	public byte enterFlag = 0;
	public byte difficulty;
	public byte flashTimer = 0;
	public byte languageId = 0;
	public int coins = 0;
	public int score2 = 0;
	public int bestScore = 0;
	public int lastScore = 0;
	public int nextMusic = 1;
	public int currentMusic = 1;
	public int headerY = 0;
	public int forcedY = -1;
	public int itemsDrawn = 0;
	public int[] itemPositions;
	public int[] hitPositions;
	public Image[] frames;
	public int[] itemSizes;
	public int[] heights;
	public int anim = 0;
	public int filledSlots = 0;
	public int maxItems = 0;
	public int originX;
	public int originY;
	public boolean gameOver;
	public int optionFlags = 0;
	public int[] frameTable;
	public int cursorPos;
	public StringBuffer inputText;
	public int lastInputTick;
	public int lastDigit;
	public int[] savedFocus;
	public int[] bonusTable = { 56, 52, 56, 51, 54, 51, 49, 54 };
	public int bonusIndex;
	public byte musicEnabled = 0;
	public byte maxUnlocked = 0;
	public int selectedSlot = 0;
	public int attempts = 0;
	public int cursorSlot;
	public int lastSelection;
	public int bulletCount;
	public int activeSlot;
	public int cursorIndex;
	public int currentSlot;
	public int[] mapData2;
	public int[] freqs;
	public int loseFlag = 0;
	public int gridWidth;
	public int gridHeight;
	public int gridSize;
	public int[] frameDurations = { 3, 4, 5, 5, 6, 6, 8, 8 };
	public char[] glyphs;
	public int[] heights2;
	public char[][] slotTags;
	public char[][] codeWords = { { 'S', 'P', 'I' }, { 'R', 'U', 'N' }, { 'C', 'A', 'R' }, { 'V', 'I', 'P' },
			{ 'B', 'E', 'A' }, { 'M', 'A', 'Y' }, { 'G', 'R', 'E' }, { 'P', 'H', 'O' } };
	public int[] rankTable;
	public int[] scores;
	public int[] rankOrder;
	public int flags2;
	public int[] extraData;
	public int loadState = -1;
	public byte defaultsApplied;
	public int[] carStates;
	public int bonus;
	public int score;
	public int[] attack;
	public int[] decay;
	public int[] keyDownFrames;
	public int[] filter;
	public int[] gearSpeeds;
	public int pathLength;
	public int pathIndex;
	public int fireKeyCode = 54;
	public int accumulator;
	public int cameraZ;
	public byte[] waveTable;
	public int dataOffset;
	public int dataLength;
	public int baseHeight;
	public int centerX;
	public int centerY;
	public int alignment;
	public int colorIndex;
	public int[] bases;
	public int trackLength;
	public int[] indexTable;
	public int[] segmentLengths;
	public int currentSegment;
	public int clipY;
	public int clipW;
	public int clipH;
	public int raceMode;
	public int[] aiProfiles;
	public int dataIndex;
	public int[] counters;
	public int[] headerData;
	public int animFrame;
	public int lastInput;
	public int bgOffset;
	public int[] carOffsets;
	public int[] carSpeeds;
	public int[] carPositions;
	public int[] activeIndices;
	public int activeCount;
	public int[] carTimes;
	public int countB;
	public int ammo;
	public int cursorX;
	public boolean loaded;
	public boolean flagTriggered;
	public boolean skipPhase;
	public int selectorOffset = 0;
	public int pendingMove = 1;
	public int fadeSteps;
	public int fadeLevel;
	public int exitRequest;
	public int focusIndex = -1;
	public int hoverIndex = -1;
	public int hoverY;
	public StringBuffer[] dotStrings = { new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
			new StringBuffer("...") };
	public int dotPhase;
	public int[] defaultFrames;
	public int[] defaultStack;
	public byte[] slotOwners;
	public short[][] layerA;
	public short[][] collisionLayers;
	public short[][] animLayers;
	public short[][] layerD;
	public short[][] frameX;
	public short[][] effectLayers;
	public Image[] tileImages;
	public int clipX;
	public int clipY2;
	public int clipWidth;
	public int clipHeight;
	public int loadIndex = 0;
	public byte dirty;
	public byte[] saveBuffer;
	public StringBuffer[][] labels;
	public int loadStep = 0;
	public int[][] groupTable;
	public GameMidlet midlet;
	public boolean hasFocus = false;
	public int exitFlag = 0;

	public void run() {
		Thread.currentThread();

		// The loop ends once the midlet sets runState to 0; only then are sounds stopped and the
		// midlet destroyed, on this thread.
		while (this.midlet.runState != 0) {
			if (this.isShown()) {
				// Frame start time, measured before any work so that update, paint and input time
				// all count against frameDelay.
				this.frameCount = System.currentTimeMillis();
				this.updateState();
				this.repaint();
				this.serviceRepaints();
				this.processKey();

				// Wait until the frame time has elapsed
				while (true) {
					// Elapsed time must exceed frameDelay strictly; with frameDelay 50 and a frame
					// that took 20 ms, the thread yields for roughly 30 more ms.
					this.lastTime = System.currentTimeMillis() - this.frameCount;
					if (this.lastTime > this.frameDelay) {
						this.lastTime = System.currentTimeMillis() - this.frameCount;
						break;
					}

					Thread.yield();
				}
			}

			// Runs on every pass, including while the canvas is hidden and no frame is drawn.
			Thread.yield();
		}

		this.stopAll();
		this.midlet.destroyApp(false);
		this.midlet.notifyDestroyed();
	}

	public void setMessages(StringBuffer firstText, StringBuffer rightLabel) {
		// messageState 1 marks that firstText and rightLabel are set for display.
		this.messageState = 1;
		this.firstText = firstText;
		this.rightLabel = rightLabel;
		// The commands are created and attached only once, guarded by commandsAdded; later calls
		// just swap the texts. Types 4 and 8 are Command.OK and Command.ITEM, and only leftCommand
		// and cancelCommand are added to the canvas.
		if (this.commandsAdded == 0) {
			this.commandsAdded = 1;
			this.cancelCommand2 = new Command(" ", 4, 1);
			this.helpCommand = new Command(" ", 8, 5);
			this.leftCommand = new Command("  ", 4, 1);
			this.cancelCommand = new Command("  ", 8, 5);
			this.addCommand(this.leftCommand);
			this.addCommand(this.cancelCommand);
		}
	}

	public synchronized void playerUpdate(Player player, String s, Object o) {
		// On the end-of-media event the player is taken back down to REALIZED and loadedSound is
		// cleared, so the next playSound rebuilds the player.
		if (s.compareTo("endOfMedia") == 0) {
			this.stopPlayer(0);
		}
	}

	public int getSegmentCount() {
		if (this.currentTrack == -1) {
			return 0;
		} else {
			// mapData begins with a table of two-byte little-endian offsets, one per track; track
			// 2 reads mapData[4] and mapData[5]. At that offset lies a count byte followed by that
			// many sound indices.
			int offset = (this.mapData[this.currentTrack << 1] & 255) + (this.mapData[(this.currentTrack << 1) + 1] << 8);
			return this.mapData[offset];
		}
	}

	/**
	 * Loads one sound of the current track per call so loading can be spread over frames; returns
	 * true when every segment is in, or at once when no track is set.
	 */
	public boolean loadNextSegment() {
		if (this.currentTrack == -1) {
			return true;
		} else {
			int offset = (this.mapData[this.currentTrack << 1] & 255) + (this.mapData[(this.currentTrack << 1) + 1] << 8);
			byte index = this.mapData[offset + 1 + this.segmentIndex];

			try {
				// All sounds live in resource "S0"; each load reopens it and skips to the sound's
				// offset, attributes[2*index], then reads attributes[2*index+1] bytes.
				InputStream stream = this.getClass().getResourceAsStream("S0");
				stream.skip((long)this.attributes[index << 1]);
				this.loadSound(index, stream, (int)this.attributes[1 + (index << 1)]);
				closeStream(stream);
				// Advanced only after a successful load, so a failed segment is tried again on the
				// next call.
				++this.segmentIndex;
			} catch (Exception e) {
			}

			return this.segmentIndex == this.getSegmentCount();
		}
	}

	public void loadTrack(int track) {
		if (this.currentTrack != track) {
			// A track number not below effectsVolume is ignored and the current track stays
			// loaded.
			if (track >= this.effectsVolume) {
				return;
			}

			// The old track is fully released before the new one's sounds are read.
			if (this.currentTrack != -1) {
				this.unloadTrack(false);
			}

			int offset = (this.mapData[track << 1] & 255) + (this.mapData[(track << 1) + 1] << 8);

			try {
				int count = this.mapData[offset++];
				int i = 0;

				while (i < count) {
					byte index = this.mapData[offset++];
					InputStream stream = this.getClass().getResourceAsStream("S0");
					stream.skip((long)this.attributes[index << 1]);
					this.loadSound(index, stream, (int)this.attributes[1 + (index << 1)]);
					closeStream(stream);
					++i;
				}
			} catch (Exception ignored) {
			}

			this.currentTrack = (byte) track;
		}
	}

	public void unloadTrack(boolean b) {
		if (this.currentTrack != -1) {
			// Muting must come before stopPlayer, because stopPlayer clears loadedSound and
			// setVolume does nothing without it.
			this.setVolume(0, 0);
			this.stopPlayer(0);

			int offset = (this.mapData[this.currentTrack << 1] & 255) + (this.mapData[(this.currentTrack << 1) + 1] << 8);
			int count = this.mapData[offset++];

			for (int i = 0; i < count; ++i) {
				byte index = this.mapData[offset++];
				this.releaseSound(index);
			}

			// With b false the track is forgotten; with b true it stays current and segmentIndex
			// restarts at 0 so loadNextSegment reloads it from its first sound.
			if (!b) {
				this.currentTrack = -1;
			} else {
				this.segmentIndex = 0;
			}
		}
	}

	public void allocatePlayers(int unused, int count) {
		// A count of zero or less keeps the existing slots.
		if (count > 0) {
			this.soundData = new ByteArrayInputStream[count];
			// animationTick holds the slot count and bounds the index in playSound.
			this.animationTick = count;
			this.loadedSound = -1;

			for (int i = 0; i < this.animationTick; ++i) {
				this.soundData[i] = null;
			}
		}
	}

	public void loadSound(int index, InputStream stream, int length) throws Exception {
		// A slot already filled is left as is, so loading the same sound twice reads nothing.
		if (this.soundData[index] == null) {
			// The whole sound is read into memory so the player can be rebuilt from it later by
			// resetting the stream.
			byte[] data = new byte[length];
			readBytes(stream, data, 0, length);
			this.soundData[index] = new ByteArrayInputStream(data);
			// The previous player is closed before it is replaced.
			if (this.music != null) {
				this.music.close();
			}

			// The content type comes from labels2, indexed by the sound's type in soundTypes.
			this.music = Manager.createPlayer(this.soundData[index], this.labels2[this.soundTypes[index]].toString());
		}
	}

	public synchronized void playSound(int index, int unused, int volume, int loopCount) {
		// Nothing plays until some sound has been loaded into music, when volume is 0, or when the
		// slot index is out of range or empty.
		if (this.music != null) {
			if (volume != 0) {
				if (index < this.animationTick) {
					if (this.soundData[index] != null) {
						try {
							// A different sound needs a new player: the old one is stopped and
							// closed, the stream rewound, and the new one driven to REALIZED (200)
							// and then prefetched. The same sound only needs stopping.
							if (index != this.loadedSound) {
								this.stopPlayer(unused);
								this.music.close();
								this.soundData[index].reset();
								this.music = Manager.createPlayer(this.soundData[index], this.labels2[this.soundTypes[index]].toString());
								this.music.realize();

								while (this.music.getState() != 200) {
									Thread.currentThread();
									Thread.yield();
								}

								this.music.prefetch();
							} else {
								this.music.stop();
							}

							// Waits for PREFETCHED (300) before setting the loop count and
							// starting, then for STARTED (400).
							while (this.music.getState() != 300) {
								Thread.currentThread();
								Thread.yield();
							}

							this.music.setLoopCount(loopCount);
							this.music.start();

							while (this.music.getState() != 400) {
								Thread.currentThread();
								Thread.yield();
							}

							this.loadedSound = index;
							// The volume is scaled by 99, so a volume of 1 gives level 99 on the
							// VolumeControl scale of 0 to 100.
							this.setVolume(unused, volume * 99);
						} catch (Exception exception) {
							// Any failure leaves loadedSound at -1, so the next request for the
							// same sound builds a fresh player.
							this.loadedSound = -1;
						}
					}
				}
			}
		}
	}

	public void setVolume(int unused, int volume) {
		if (this.music != null) {
			// Applies only while a sound is loaded; level 0 also mutes, and any other level
			// unmutes.
			if (this.loadedSound != -1) {
				try {
					VolumeControl volumeControl = (VolumeControl) this.music.getControl("VolumeControl");
					if (volume == 0) {
						volumeControl.setMute(true);
					} else {
						volumeControl.setMute(false);
					}

					volumeControl.setLevel(volume);
				} catch (Exception ignored) {
				}
			}
		}
	}

	public void releaseSound(int index) {
		if (this.soundData[index] != null) {
			// The shared player is closed whenever this slot is filled, whichever sound it was
			// playing.
			this.music.close();

			try {
				this.soundData[index].close();
			} catch (Exception ignored) {
			}

			// An empty slot makes loadSound read the sound again next time.
			this.soundData[index] = null;
		}
	}

	public int getPlayerState(int unused) {
		// Returns 100, the Player UNREALIZED value, when there is no player; REALIZED and
		// PREFETCHED both become 0, so a nonzero result other than 100 means STARTED. Errors also
		// give 0.
		if (this.music == null) {
			return 100;
		} else {
			try {
				int state = this.music.getState();
				if (state == 200) {
					return 0;
				} else {
					return state == 300 ? 0 : state;
				}
			} catch (Exception e) {
				return 0;
			}
		}
	}

	public void stopPlayer(int unused) {
		if (this.music != null) {
			try {
				// Steps down one state at a time: STARTED is stopped to PREFETCHED, then
				// PREFETCHED is deallocated to REALIZED, waiting after each step.
				if (this.music.getState() == 400) {
					this.music.stop();

					while (this.music.getState() != 300) {
						Thread.currentThread();
						Thread.yield();
					}
				}

				if (this.music.getState() == 300) {
					this.music.deallocate();

					while (this.music.getState() != 200) {
						Thread.currentThread();
						Thread.yield();
					}
				}
			} catch (Exception ignored) {
			}

			// Cleared even when a step fails, so playSound never reuses a player in an unknown
			// state.
			this.loadedSound = -1;
		}
	}

	public void stopAll() {
		this.setVolume(0, 0);
		this.stopPlayer(0);
	}

	public static int bytesToInt(byte[] bytes, int offset) {
		// Little-endian: each of the low three bytes is made unsigned by adding 256 and masking,
		// and the top byte keeps its sign; bytes 01 02 00 00 give 513.
		return bytes[offset++] + 256 & 255 | (bytes[offset++] + 256 & 255) << 8 | (bytes[offset++] + 256 & 255) << 16 | bytes[offset] << 24;
	}

	/**
	 * Writes the inverse of bytesToInt and returns the index just past the four bytes, so offset 8
	 * returns 12.
	 */
	public static int intToBytes(int value, byte[] bytes, int offset) {
		bytes[offset++] = (byte) (value & 255);
		bytes[offset++] = (byte) (value >> 8 & 255);
		bytes[offset++] = (byte) (value >> 16 & 255);
		bytes[offset++] = (byte) (value >> 24 & 255);
		return offset;
	}

	public InputStream openResource(String name) {
		return this.getClass().getResourceAsStream(name);
	}

	public static int readByte(InputStream stream) {
		int value;
		try {
			// Returns 0 to 255, or -1 at end of stream or on error.
			value = stream.read();
		} catch (Exception e) {
			value = -1;
		}

		return value;
	}

	public static byte readSignedByte(InputStream stream) {
		byte value;
		try {
			// End of stream and a 0xFF byte both come back as -1.
			value = (byte) stream.read();
		} catch (Exception e) {
			value = -1;
		}

		return value;
	}

	public static short readShort(InputStream stream) {
		short value = 0;
		try {
			// Little-endian: bytes 0x34 then 0x12 give 0x1234.
			value = (short) stream.read();
			value = (short) (value | stream.read() << 8);
		} catch (Exception ignored) {
		}

		return value;
	}

	public static int readInt(InputStream stream) {
		int value = 0;
		try {
			// Little-endian over four reads; the first byte is 0 to 255, so the short cast keeps
			// it unchanged.
			value = (short) stream.read();
			value |= stream.read() << 8;
			value |= stream.read() << 16;
			value |= stream.read() << 24;
		} catch (Exception ignored) {
		}

		return value;
	}

	public static void readBytes(InputStream stream, byte[] bytes, int offset, int length) {
		try {
			// Fills bytes[offset] onward with length values; the target array must have room for
			// them.
			for (int i = 0; i < length; ++i) {
				bytes[offset++] = readSignedByte(stream);
			}
		} catch (Exception ignored) {
		}
	}

	public static void readShorts(InputStream stream, short[] shorts, int offset, int length) {
		try {
			// Each element takes two stream bytes through readShort.
			for (int i = 0; i < length; ++i) {
				shorts[offset++] = readShort(stream);
			}
		} catch (Exception ignored) {
		}
	}

	public static void readInts(InputStream stream, int[] ints, int offset, int length) {
		try {
			// Each element takes four stream bytes through readInt.
			for (int i = 0; i < length; ++i) {
				ints[offset++] = readInt(stream);
			}
		} catch (Exception ignored) {
		}
	}

	public static int skipBytes(InputStream stream, int length) {
		int result;
		try {
			// Returns the count actually skipped, which may be less than length, or -1 on error.
			result = (int) stream.skip(length);
		} catch (Exception e) {
			result = -1;
		}

		return result;
	}

	public static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception ignored) {
		}
	}

	public static int saveRecord(String name, int offset, int length, byte[] data) {
		int result;
		RecordStore store = null;
		// Record ids start at 1, so slot 0 is stored in record 1.
		++offset;

		try {
			store = RecordStore.openRecordStore(name, true);
			int numRecords = store.getNumRecords();

			// Pad the store with empty records up to the requested id
			while (numRecords < offset) {
				store.addRecord(null, 0, 0);
				++numRecords;
			}

			// Overwriting frees the record's current bytes, so they are added to the free space:
			// with 100 bytes free and a 20-byte record, saving 150 bytes fails with -1.
			if (store.getSizeAvailable() + store.getRecordSize(offset) < length) {
				store.closeRecordStore();
				return -1;
			}

			store.setRecord(offset, data, 0, length);
			// Success returns the byte count written.
			result = length;
			if (store != null) {
				store.closeRecordStore();
			}

			return result;
		} catch (RecordStoreException e) {
			result = -1;
			// A store left open by a failed addRecord or setRecord is closed here.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ignored) {
				}
			}
		}

		return result;
	}

	public static byte[] loadRecord(String name, int offset) {
		RecordStore store = null;
		byte[] data = null;

		try {
			++offset;
			// The store is not created here; a missing store throws and yields null, as does a
			// slot beyond the record count.
			store = RecordStore.openRecordStore(name, false);
			if (store.getNumRecords() < offset) {
				store.closeRecordStore();
				return null;
			}

			data = store.getRecord(offset);

			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			data = null;
		}

		return data;
	}

	public static void drawOutlinedString(String s, Graphics g, int x, int y, int anchor) {
		// Draws the string nine times at every offset from -1 to 1 on each axis; the caller draws
		// the main text on top in another color, leaving a one-pixel border.
		for (int i = -1; i < 2; ++i) {
			for (int j = -1; j < 2; ++j) {
				g.drawString(s, x + i, y + j, anchor);
			}
		}
	}

	// drawFlags: 1 draws an outline, 2 centers the text vertically on y, 4 pages the text from textOffset
	public static int drawWrappedText(StringBuffer text, Graphics graphics, int x, int y, int anchor, int face, int style, int size, int lineHeight, int maxWidth, int maxHeight, int textColor, int drawFlags, int shadowColor, int unused) {
		// The font is kept in the static field and used for all measuring; graphics may be null,
		// in which case nothing is drawn but maxTextWidth and the returned y are still computed.
		String stringValue = text.toString();
		font = Font.getFont(face, style, size);
		if (graphics != null) {
			graphics.setFont(font);
		}

		String word = "";
		int totalHeight = lineHeight;
		if ((drawFlags & 4) != 0) {
			// Paging starts from textOffset, which the end of this method moves to the start of
			// the next page.
			stringValue = stringValue.substring(textOffset);
		}

		int index = 0;
		int wordStart = 0;
		StringBuffer line = new StringBuffer();
		int textLength = stringValue.length();
		maxTextWidth = 0;
		int originalY = y;
		if ((drawFlags & 2) != 0) {
			// With flag 2 the first pass starts at 0 and skips drawing, so the final y is the
			// block's height.
			y = 0;
		}

		while (index < textLength) {
			// A word keeps its trailing space; the last word, with no space after it, runs to the
			// end of the text.
			int space = stringValue.indexOf(" ", wordStart);
			if (space == -1) {
				space = stringValue.length() - 1;
			}

			word = stringValue.substring(wordStart, space + 1);
			// '@' forces a line break
			int reset = word.indexOf("@");
			if (reset != -1) {
				word = word.substring(0, reset);
				++index;
			} else if (word.indexOf("&") != -1) {
				// "&n" is replaced by the n-th entry of labels3
				int placeholder = 0;

				int i;
				for (i = 1; i < word.length(); ++i) {
					char ch = word.charAt(i);
					if (ch < 48 || ch > 57) {
						break;
					}

					placeholder = placeholder * 10 + (ch - 48);
				}

				// The '&' is taken to start the word. "&2" selects labels3[1], which is spliced
				// into the text; word is cleared so the inserted text is measured as words on the
				// next passes.
				String replacement = labels3[placeholder - 1].toString();
				stringValue = stringValue.substring(0, wordStart) + replacement + stringValue.substring(wordStart + i);
				index += i;
				textLength += replacement.length();
				word = "";
			} else {
				wordStart += word.length();
			}

			int width = font.stringWidth(word + line.toString()) + line.length() * 0;
			// A line is flushed when the next word would overflow maxWidth, when the whole text is
			// consumed, or at an '@' break.
			if (width > maxWidth || index + line.length() >= textLength || reset != -1) {
				if (reset != -1) {
					if (width < maxWidth) {
						line.append(word);
						wordStart += reset + 1;
					}

					word = "";
				}

				if ((drawFlags & 2) == 0) {
					String lineText = line.toString().replace('\u00A7', ' ');
					if (graphics != null) {
						int offset;
						if ((anchor & 1) != 0) {
							offset = lineText.length() * 0 >> 1;
						} else {
							offset = 0;
						}

						if ((drawFlags & 1) != 0) {
							graphics.setColor(shadowColor);
							drawOutlinedString(lineText, graphics, x - offset, y, anchor);
						}

						graphics.setColor(textColor);
						graphics.drawString(lineText, x - offset, y, anchor);
					}

					int w = font.stringWidth(lineText) + lineText.length() * 0;
					if (w > maxTextWidth) {
						maxTextWidth = w;
					}
				}

				// index counts characters already flushed and is compared with textLength to
				// detect the end.
				index += line.length();
				line.setLength(0);
				y += lineHeight;
				totalHeight += lineHeight;
				// In paging mode drawing stops once the page height passes maxHeight.
				if ((drawFlags & 4) != 0 && totalHeight > maxHeight) {
					break;
				}
			}

			line.append(word);
		}

		if ((drawFlags & 2) != 0) {
			// Second pass draws the text centered on the measured height
			return drawWrappedText(text, graphics, x, originalY - (y >> 1), anchor, face, style, size, lineHeight, maxWidth, maxHeight, textColor, drawFlags & -3, shadowColor, unused);
		} else {
			if ((drawFlags & 4) != 0) {
				if (index < textLength) {
					// Leaves textOffset at the first word not drawn, or at 0 once the whole text
					// fitted, so the next paged call continues or starts over.
					textOffset += wordStart - word.length();
				} else {
					textOffset = 0;
				}
			}

			// The returned y lies just below the last line drawn.
			return y;
		}
	}

	public static Image loadImage(String name) {
		// Images load from the MACH package folder; on success their size is kept in imageWidth
		// and imageHeight, and on failure those keep their old values and null is returned.
		String path = "/MACH/" + name;

		try {
			Image image = Image.createImage(path);
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	public static void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int borderColor, int fillColor, Graphics graphics) {
		int innerWidth = width - 4;
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);
		// The fill sits 2 pixels inside a white box with a one-pixel border; width 54, value 30
		// and maxValue 60 give an inner width of 50 and a fill of 25. maxValue must not be 0.
		int filledWidth = value * innerWidth / maxValue;
		graphics.setColor(fillColor);
		graphics.fillRect(x + 2, y + 2, filledWidth, height - 4);
	}

	public int mapKeyToIndex(int keyCode) {
		// Key codes 48 to 57 are the digit keys, 42 is '*' and 35 is '#', giving indices 0 to 11.
		if (keyCode == 48) {
			return 0;
		} else if (keyCode == 49) {
			return 1;
		} else if (keyCode == 50) {
			return 2;
		} else if (keyCode == 51) {
			return 3;
		} else if (keyCode == 52) {
			return 4;
		} else if (keyCode == 53) {
			return 5;
		} else if (keyCode == 54) {
			return 6;
		} else if (keyCode == 55) {
			return 7;
		} else if (keyCode == 56) {
			return 8;
		} else if (keyCode == 57) {
			return 9;
		} else if (keyCode == 42) {
			return 10;
		} else if (keyCode == 35) {
			return 11;
		} else if (keyCode == 32768) {
			return 32;
		} else if (keyCode == 32769) {
			return 33;
		} else {
			try {
				// Any other key goes through its game action: UP, DOWN, LEFT, RIGHT and FIRE give
				// 23 to 27, and GAME_A to GAME_D give 28 to 31.
				int action = this.getGameAction(keyCode);
				if (action == 1) {
					return 23;
				}

				if (action == 6) {
					return 24;
				}

				if (action == 2) {
					return 25;
				}

				if (action == 5) {
					return 26;
				}

				if (action == 8) {
					return 27;
				}

				if (action == 9) {
					return 28;
				}

				if (action == 10) {
					return 29;
				}

				if (action == 11) {
					return 30;
				}

				if (action == 12) {
					return 31;
				}
			} catch (Exception ignored) {
			}

			// Unmapped keys give 34, so activeTable needs at least 35 entries.
			return 34;
		}
	}

	public void keyReleased(int i) {
		// The mapped index selects the key's bit from activeTable before it is recorded as a
		// release.
		this.recordKeyPress(this.activeTable[this.mapKeyToIndex(i)]);
	}

	public void keyPressed(int keyCode) {
		// prevKeys holds the frame number of the last press.
		this.prevKeys = this.frame;
		// charIndex counts repeated presses of the same key and restarts at 1 when a different key
		// is pressed.
		if (this.lastKeyCode == keyCode) {
			++this.charIndex;
		} else {
			this.charIndex = 1;
		}

		this.lastKeyCode = keyCode;
		this.recordKey(this.activeTable[this.mapKeyToIndex(keyCode)]);
	}

	public void recordKey(int keyBit) {
		// keyBits holds the keys currently down; recordKeyPress clears them on release.
		this.keyBits |= keyBit;
		// 16-entry ring buffer of key bits
		this.keyBuffer[this.keyBufferIndex] |= keyBit;
		this.keyBufferIndex++;
		this.keyBufferIndex &= 15;
	}

	public void recordKeyPress(int keyBit) {
		// Records a key release: the bits leave keyBits and go to keyTimes, the release ring
		// buffer, which shares keyBufferIndex with keyBuffer.
		this.keyBits &= ~keyBit;
		this.keyTimes[this.keyBufferIndex] |= keyBit;
		this.keyBufferIndex++;
		this.keyBufferIndex &= 15;
	}

}
