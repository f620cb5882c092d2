/*
 * Reads a packed resource whose first chunk is an index of 6-byte entries (a big-endian size, a
 * type byte, an id byte), followed by the record bodies in the same order. Each selected record is
 * decoded by its type, and load progress is reported through GameView.addProgress in proportion to
 * size. The class also keeps six option values in static arrays, saved as 4-byte ints in record
 * store "o", with the app version in "v" and five byte slots in "d". initialize resets the
 * options, wipes every store, then checks the version, which either restores the saved options or
 * rewrites the version.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Archive {

	/**
	 * index holds the raw header bytes, six per record; values is parallel to it, one slot per
	 * entry, and holds null for skipped records and for types 11 and 12, which loadRecords never
	 * assigns.
	 */
	public byte[] index = null;
	public Object[] values = null;

	/**
	 * Undoes sign extension so bytes -128..-1 map to 128..255, e.g. (byte) 0xF0, which is -16,
	 * becomes 240; readInt needs this so high bytes don't fill the upper bits with ones.
	 */
	public static final int toUnsigned(byte value) {
		return value < 0 ? value + 256 : value;
	}

	/**
	 * Writes big-endian into buffer[offset..offset+3] and returns the same buffer, so offset+3
	 * must be inside it.
	 */
	public static final byte[] writeInt(int value, byte[] buffer,
			int offset) {
		buffer[offset++] = (byte) (value >>> 24 & 0xFF);
		buffer[offset++] = (byte) (value >>> 16 & 0xFF);
		buffer[offset++] = (byte) (value >>> 8 & 0xFF);
		buffer[offset] = (byte) (value & 0xFF);
		return buffer;
	}

	/**
	 * Inverse of writeInt: bytes 00 00 01 02 give 258.
	 */
	public static final int readInt(byte[] buffer, int offset) {
		return toUnsigned(buffer[offset++]) << 24
				| toUnsigned(buffer[offset++]) << 16
				| toUnsigned(buffer[offset++]) << 8
				| toUnsigned(buffer[offset]);
	}

	/**
	 * Does not check for end of stream; if read() returns -1 its ones fill every bit, so the
	 * result becomes -1.
	 */
	public static final int readInt(InputStream in)
			throws IOException {
		return in.read() << 24 | in.read() << 16
				| in.read() << 8 | in.read();
	}

	/**
	 * Two bytes, high first, giving 0..65535 while data lasts.
	 */
	public static final int readUnsignedShort(InputStream in)
			throws IOException {
		return in.read() << 8 | in.read();
	}

	public static final void writeShort(OutputStream out,
			int value) throws IOException {
		out.write(value >>> 8 & 0xFF);
		out.write(value & 0xFF);
	}

	public static final void writeInt(OutputStream out,
			int value) throws IOException {
		out.write(value >>> 24 & 0xFF);
		out.write(value >>> 16 & 0xFF);
		out.write(value >>> 8 & 0xFF);
		out.write(value & 0xFF);
	}

	/**
	 * Returns 0..255, or -1 at end of stream, widened to short.
	 */
	public static final short readByte(InputStream in)
			throws IOException {
		return (short) in.read();
	}

	/**
	 * Reads up to length bytes in steps of at most 1024 and stops early when a read returns less
	 * than 1. Each step reports read*progress/length, and remaining tracks what is still
	 * unreported, so the total reported equals progress. Example: length 3000, progress 30 gives
	 * steps of 1024, 1024 and 952, reporting 10, 10 and 9, then the final 1.
	 */
	public static final int readWithProgress(InputStream in,
			byte[] buffer, int offset, int length, int progress)
			throws IOException {
		int remaining = progress;
		int total = 0;
		do {
			int chunk;
			if ((chunk = length - total) > 1024)
				chunk = 1024;
			int read;
			if ((read = in.read(buffer, offset, chunk)) < 1)
				break;
			total += read;
			offset += read;
			if (remaining > 0)
				remaining -= GameView.addProgress(read * progress / length);
		} while (total < length);
		// The leftover is reported even after a short read, so callers' progress totals stay
		// exact.
		if (remaining > 0)
			GameView.addProgress(remaining);
		return total;
	}

	/**
	 * skip may move fewer bytes than asked, so this loops; it gives up silently when skip returns
	 * less than 1, leaving fewer than count bytes skipped.
	 */
	public static final void skipFully(InputStream in,
			int count) throws IOException {
		int skipped = 0;
		int step;
		do {
			if ((step = (int) in.skip(count - skipped)) < 1)
				break;
		} while ((skipped += step) < count);
	}

	/**
	 * A chunk is a 4-byte length, then 2 bytes that are read and discarded, then the body; a short
	 * body throws IOException, and progress 0 means nothing is reported.
	 */
	public static final byte[] readChunk(InputStream in)
			throws IOException {
		int length = readInt(in);
		readUnsignedShort(in);
		byte[] chunk = new byte[length];
		if (readWithProgress(in, chunk, 0, length, 0) != length)
			throw new IOException();
		return chunk;
	}

	/**
	 * Walks the index entries in order, consuming each body from the stream so the stream stays
	 * aligned with the next entry. With selected set, only entries whose id is listed are decoded,
	 * and the loop stops once that many have loaded, leaving later slots null and later bodies
	 * unread.
	 */
	public static final Object[] loadRecords(InputStream in,
			byte[] index, byte[] selected,
			boolean ignoreTypes, int progress) throws IOException {
		GameView.lastLoopMillis = 0L;
		// Every selected id must exist in the index, or the load fails before any body is read.
		if (selected != null)
			for (int j = 0; j < selected.length; j++) {
				if (findIndex(index, selected[j]) < 0)
					throw new IOException("Invalid id " + selected[j]);
			}
		int totalSize = sumSizes(index);
		int loaded = 0;
		// One slot per whole 6-byte entry; a trailing partial entry is ignored.
		Object[] records = new Object[index.length / 6];
		int offset = 0;
		for (int i = 0; i < records.length
				&& (selected == null || loaded < selected.length); i++) {
			
			//------- CHUNK HEADER
			
			
			int	size = readInt(index, offset + 0); 		//	Record size

			
			// With ignoreTypes every record takes the default raw-bytes branch.
			byte type = ignoreTypes ? (byte) 0 : index[offset + 4];		//Record type

			byte id =  index[offset + 5];					//Record id
			
			// Each record's share comes from the progress and sizes still unassigned, so rounding
			// losses move to later records and the last one takes the rest. Example: sizes 100 and
			// 300, progress 40: 100*40/400 = 10, then 300*30/300 = 30.
			int share = size * progress / totalSize;
			
			
			progress -= share;
			totalSize -= size;

			//	CHECK RECORDS TO SKIP
			
			boolean skip = false;
			// Entries are matched one by one, so duplicate ids in the index each load and each
			// count toward loaded.
			if (selected != null) {
				skip = true;
				for (int j = 0; j < selected.length; j++)
					if (id == selected[j]) {
						skip = false;
						break;
					}
			}
			
			
			//	RECORD IS DESELECTED
			
			

			if (skip) {

				// The body is skipped but its share is still reported, keeping the progress total
				// whole.
				skipFully(in, size);
				records[i] = null;
				GameView.addProgress(share);

			}

			// RECORD IS SELECTED

			else {

				loaded++;

				// Types 11 and 12 are read by GameScreen, which must consume exactly that record's
				// body, since the next iteration reads the next record from the same stream.
				switch (type) {

				case 5:
					records[i] = Sprite.read(in,
							null, share);
					System.gc();
					break;

				case 11:
					GameScreen.loadMap(in, share);
					break;

				case 12:
					GameScreen.loadActors(in, share);
					break;

				default:
					byte[] data = new byte[size];
					readWithProgress(in, data, 0,
							data.length, share);
					records[i] = data;
					break;

				}

			}

			offset += 6;

		}

		return records;

	}

	/**
	 * Returns the type of the first entry with this id, or -1 when there is none.
	 */
	public final int getRecordType(int id) {
		int position;
		if ((position = findIndex(this.index, id)) >= 0)
			return getType(this.index, position);
		return -1;
	}

	/**
	 * Looks up by id in the index, then returns the loaded slot, which is null for records that
	 * were skipped or handed to GameScreen.
	 */
	public final Object getObject(int id) {
		int position;
		if ((position = findIndex(this.index, id)) < 0)
			return null;
		return this.values[position];
	}

	public final Sprite getSprite(int id) {
		return (Sprite) getObject(id);
	}

	/**
	 * Copies every loaded record of the given type into target[id + base], dropping slots outside
	 * target; e.g. id 3 with base 10 lands in target[13]. Ids are signed bytes, so a negative base
	 * or id can shift records down.
	 */
	public final void distribute(int type, int base,
			Object[] target) {
		int offset = 0;
		int position = 0;
		while (offset < this.index.length) {
			int slot;
			if (this.values[position] != null && this.index[offset + 4] == type
					&& (slot = this.index[offset + 5] + base) >= 0
					&& slot < target.length)
				target[slot] = this.values[position];
			offset += 6;
			position++;
		}
	}

	/**
	 * Checks the id bytes at offsets 5, 11, 17…, and i/6 turns an offset into the entry position
	 * (11 gives 1). Ids are compared as signed bytes, so an id above 127 never matches.
	 */
	public static final int findIndex(byte[] index, int id) {
		for (int i = 5; i < index.length; i += 6)
			if (index[i] == id)
				return i / 6;
		return -1;
	}

	public static final int getType(byte[] index, int position) {
		return index[position * 6 + 4];
	}

	/**
	 * Sum of all record sizes, used as the denominator for progress shares.
	 */
	public static final int sumSizes(byte[] index) {
		int total = 0;
		for (int offset = 0; offset < index.length; offset += 6)
			total += readInt(index, offset);
		return total;
	}

	public final byte[] getBytes(int id) {
		return (byte[]) getObject(id);
	}

	/**
	 * The resource is looked up through String's Class, so a name without a leading slash resolves
	 * relative to java/lang. The stream is closed in finally even when parsing fails.
	 */
	public static final Archive load(String name, byte[] selected,
			boolean ignoreTypes, int progress) throws IOException {
		GameView.lastLoopMillis = 0L;
		Archive archive = new Archive();
		InputStream in;
		if ((in = name.getClass().getResourceAsStream(
				name)) == null)
			throw new IOException(name + " not found");
		try {
			archive.index = readChunk(in);
			archive.values = loadRecords(in, archive.index,
					selected, ignoreTypes, progress);
		} finally {
			in.close();
		}
		return archive;
	}

	/**
	 * Returns the stream positioned at the start of the matching record's body, and the caller
	 * must close it; with no match it closes the stream and returns null. byPosition chooses
	 * whether key is an entry position or an id.
	 */
	public static final InputStream openRecord(String name, int key,
			boolean byPosition) throws IOException {
		GameView.lastLoopMillis = 0L;
		InputStream in;
		if ((in = name.getClass().getResourceAsStream(
				name)) == null)
			throw new IOException(name + " not found");
		byte[] index = readChunk(in);
		int offset = 0;
		int position = 0;
		while (offset < index.length) {
			int size = readInt(index, offset + 0);
			byte id = index[offset + 5];
			// True when the entry does not match: for byPosition the position differs from key,
			// otherwise the id does.
			if (((!byPosition) || (position != key))
					&& ((byPosition) || (id != key))) {
				skipFully(in, size);
				offset += 6;
				position++;
			} else {
				return in;
			}
		}
		in.close();
		return null;
	}

	/**
	 * Deletes every record store, "o", "v" and "d" included, splitting progress evenly: three
	 * stores with 30 give 30/3, 20/2 and 10/1, that is 10 each. An exception stops the loop and is
	 * stored in lastError.
	 */
	public static final void clearAll(int progress) {
		GameView.lastLoopMillis = 0L;
		try {
			String[] names;
			if ((names = RecordStore.listRecordStores()) != null)
				for (int i = 0; i < names.length; i++) {
					RecordStore.deleteRecordStore(names[i]);
					progress -= GameView.addProgress(progress
							/ (names.length - i));
				}
		} catch (Exception e) {
			GameView.lastError = e;
		}
		// Setting blobs to null makes the next blob access reload from the store.
		blobs = null;
		GameView.addProgress(progress);
	}

	/**
	 * Compares the MIDlet-Version property with the string kept in store "v". When they match it
	 * restores the saved options; otherwise it wipes all stores and writes the version. When the
	 * property is missing or empty nothing happens and no progress is reported.
	 */
	public static final void verifyVersion(int progress) {
		boolean sameVersion = false;
		GameView.lastLoopMillis = 0L;
		String version;
		if (((version = GameView.midlet.getAppProperty("MIDlet-Version")) != null)
				&& (version.length() != 0)) {
			try {
				RecordStore store;
				RecordEnumeration records;
				// Opening with false throws when "v" doesn't exist; the catch leaves sameVersion
				// false.
				if ((records = (store = RecordStore
						.openRecordStore("v", false)).enumerateRecords(null,
						null, false)).hasNextElement()) {
					byte[] data = records.nextRecord();
					store.closeRecordStore();
					sameVersion = version.compareTo(new String(data)) == 0;
				}
			} catch (Exception e) {
				GameView.lastError = e;
			}
			// A third is reported up front; e.g. 30 reports 10, leaving rest 20, which splits into
			// 10 for clearing and 10 for the end.
			int rest = progress - GameView.addProgress(progress / 3);
			if (!sameVersion) {
				int clearShare = rest >> 1;
				int remaining = rest - clearShare;
				clearAll(clearShare);
				try {
					RecordStore store;
					RecordEnumeration records = (store = RecordStore
							.openRecordStore("v", true)).enumerateRecords(null,
							null, false);
					byte[] data = version.getBytes();
					if (records.hasNextElement())
						store
								.setRecord(records
										.nextRecordId(), data, 0,
										data.length);
					else
						store.addRecord(data, 0,
								data.length);
					store.closeRecordStore();
				} catch (Exception e) {
					GameView.lastError = e;
				}
				GameView.addProgress(remaining);
				return;
			}
			loadState(rest);
			return;
		}
	}

	/**
	 * Sets every option to its default, wipes all stores, then runs verifyVersion. With the stores
	 * just deleted, verifyVersion normally finds no version and rewrites it instead of loading
	 * options. Option 3 then takes the current font id and the options are saved.
	 */
	public static final void initialize(int progress) {
		GameView.lastLoopMillis = 0L;
		resetAll(0, false);
		int half;
		clearAll(half = progress / 2);
		verifyVersion(half);
		GameScreen.loadStats();
		GameScreen.highScoreTable = -1;
		MenuScreen.resetMainMenu();
		setValue(3, Font.currentId, 0, false, false);
		saveState();
	}

	/**
	 * Descriptor forms: -100 allows 0..descriptor[1]-1; -101 allows 0..Font.pageCount-1, or any
	 * value while pageCount is 0 or less; -102 allows values whose mapped key code lacks bit
	 * 0x400; any other array allows indexes into itself. A null descriptor allows nothing.
	 */
	public static final boolean isAllowed(int[] descriptor, int value) {
		if (descriptor == null)
			return false;
		if (descriptor[0] == -100) {
			if ((value < 0) || (value >= descriptor[1]))
				return false;
		} else if (descriptor[0] == -101) {
			if ((Font.pageCount > 0)
					&& ((value < 0) || (value >= Font.pageCount)))
				return false;
		} else if (descriptor[0] == -102) {
			if ((GameView.mapKeyCode(value) & 0x400) == 0)
				return true;
			return false;
		} else if ((value < 0) || (value >= descriptor.length))
			return false;
		return true;
	}

	/**
	 * Moves one step with wraparound, computed as a byte. With descriptor {-100, 4, …}, value 3
	 * forward gives 4, which wraps to 0, and value 0 backward gives -1, which wraps to 3. -102
	 * values never step.
	 */
	public static final int step(int[] descriptor, int value, boolean backwards) {
		int next = (byte) (value + (backwards ? -1 : 1));
		if (descriptor[0] == -100) {
			if (next < 0)
				next = (byte) (descriptor[1] - 1);
			else if (next >= (byte) descriptor[1])
				next = 0;
		} else if (descriptor[0] == -101) {
			if (next < 0) {
				next = (byte) (Font.pageCount - 1);

			} else if (next >= Font.pageCount) {
				next = 0;
			}

		} else if (descriptor[0] == -102) {
			return value;
		} else if (next < 0) {
			next = (byte) (descriptor.length - 1);
		} else if (next >= descriptor.length) {
			next = 0;
		}
		return next;
	}

	/**
	 * An option outside the table only fires onChanged and saves, returning true. An unchanged
	 * value fires only with force. A disallowed value just reports its progress. Option 4 has a
	 * null descriptor, so isAllowed rejects every new value for it.
	 */
	final public static boolean setValue(final int option,final int value,final int progress,final boolean force,
			final boolean saveFirst) {
		
		
		if ((option < 0) || (option >= currentValues.length))
		{
			onChanged(option, value, progress);
			saveState();
			return true;

		}

		if (value == currentValues[option]) {
			if (force) {
				onChanged(option, value, progress);
				saveState();
				return false;
			}
			// Progress is reported even when nothing changes, so callers' totals add up.
			GameView.addProgress(progress);
			return false;
		}

		if (!isAllowed(descriptors[option], value)) {
			GameView.addProgress(progress);
			return false;
		}

		
		// Options of kind -102 hold unique values: swap with the option that already has it
		int swapped = -1;
		if ((descriptors[option] != null)
				&& (descriptors[option][0] == -102)) {
			for (int j = 0; j < descriptors.length; j++)
				if ((j != option)
						&& (descriptors[j] != null)
						&& (descriptors[j][0] == -102)
						&& (currentValues[j] == value)) {
					// The other -102 option takes over the old value and its cached display, so no
					// two such options share a value.
					currentValues[j] = currentValues[option];
					cache[j] = cache[option];
					swapped = j;
					break;
				}
		}
		
		
		currentValues[option] = value;
		cache[option] = createValue(descriptors[option],value);
		// With saveFirst the new value is stored before onChanged runs, so it is kept even if a
		// listener throws before the final save.
		if (saveFirst)
			saveState();
		onChanged(option, value, progress);
		if (swapped >= 0)
			onChanged(swapped, currentValues[swapped], 0);
		saveState();
		
		
		return true;
		
	}

	/**
	 * Option 0 lowers the volume by 5 when isEnabled reports it off; option 5 resizes the view;
	 * every change is then forwarded to GameView.
	 */
	public static final void onChanged(int option, int value, int progress) {
		if (option == 0) {
			if (!isEnabled(option))
				SoundPlayer.setVolumeDelta(-5);
		} else if (option == 5) {
			GameView.resizeView((byte) value);
		}

		GameView.forwardEvent(option, value, progress);
	}

	/**
	 * Builds the display object on first use and caches it until setValue replaces it.
	 */
	public static final Object valueAt(int option) {
		if (cache[option] == null)
			cache[option] = createValue(descriptors[option],
					currentValues[option]);
		return cache[option];
	}

	/**
	 * -100 formats computeOffset's number, -101 gives a placeholder {0}, -102 renders the value as
	 * a character, and a list lays out the text id at descriptor[value] and wraps it in an array.
	 */
	public static final Object createValue(int[] descriptor, int value) {
		if (descriptor == null)
			return null;
		if (descriptor[0] == -100)
			return Font.writeInt(computeOffset(descriptor, value),
					0, null, 0);
		if (descriptor[0] == -101)
			return new int[] { 0 };
		if (descriptor[0] == -102)
			return Font.writeChar((char) value, null, 0, 0);
		Font.layoutText(descriptor[value], 0, 0);
		return new int[] { descriptor[value] };
	}

	/**
	 * descriptor[2] + value*descriptor[3]: option 5 {-100, 4, 0, 90} with value 2 gives 180.
	 */
	public static final int computeOffset(int[] descriptor, int value) {
		if (descriptor[0] == -100)
			return descriptor[2] + value * descriptor[3];
		return 0;
	}

	/**
	 * Accepts the saved record only if it holds one int per option and each value passes
	 * isAllowed; options with a null descriptor take any value. On any failure all options go back
	 * to defaults, overwriting values copied before the bad one.
	 */
	public static final void loadState(int progress) {
		GameView.lastLoopMillis = 0L;
		try {
			RecordStore store;
			RecordEnumeration records;
			if ((records = (store = RecordStore
					.openRecordStore("o", false)).enumerateRecords(null, null,
					false)).hasNextElement()) {
				byte[] data = records.nextRecord();
				store.closeRecordStore();
				// length>>2 means 24 to 27 bytes all pass for six options.
				if ((data.length >> 2) == currentValues.length) {
					boolean valid = true;
					for (int i = 0; i < currentValues.length; i++) {
						int value = readInt(data, i << 2);
						if ((descriptors[i] != null)
								&& (!isAllowed(descriptors[i], value))) {
							valid = false;
							break;
						}
						currentValues[i] = value;
					}
					if (valid) {
						GameView.addProgress(progress);
						return;
					}
				}
			}
		} catch (Exception e) {
			GameView.lastError = e;
		}
		System
				.arraycopy(defaultValues, 0, currentValues, 0,
						currentValues.length);
		GameView.addProgress(progress);
	}

	/**
	 * Writes each option as a 4-byte big-endian int into a single record, replacing the first
	 * record or adding one; errors go to lastError.
	 */
	private static void saveState() {
		GameView.lastLoopMillis = 0L;
		try {
			byte[] data = new byte[currentValues.length << 2];
			for (int i = 0; i < currentValues.length; i++)
				writeInt(currentValues[i], data, i << 2);
			RecordStore store;
			RecordEnumeration records;
			if ((records = (store = RecordStore
					.openRecordStore("o", true)).enumerateRecords(null, null,
					false)).hasNextElement())
				store.setRecord(records
						.nextRecordId(), data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			GameView.lastError = e;
		}
	}

	/**
	 * Each share is progress/(n-i+1), so one share is left for the end: 70 over six options gives
	 * 10 each plus a final 10. A missing "o" store is not treated as an error.
	 */
	public static final void resetAll(int progress, boolean deleteStore) {
		GameView.lastLoopMillis = 0L;
		for (int i = 0; i < currentValues.length; i++) {
			int share = progress / (currentValues.length - i + 1);
			progress -= share;
			setValue(i, defaultValues[i], share, false, false);
		}
		if (deleteStore)
			try {
				RecordStore.deleteRecordStore("o");
			} catch (RecordStoreNotFoundException e) {
			} catch (Exception e) {
				GameView.lastError = e;
			}
		GameView.addProgress(progress);
	}

	public static final int getCurrent(int option) {
		return currentValues[option];
	}

	/**
	 * A list value whose entry is 11 (Off) counts as not enabled. So does any option whose kind is 0.
	 */
	public static final boolean isEnabled(int option) {
		// kinds is checked first, so kind-0 options never index their descriptor; option 3's
		// default of -1 would be out of range otherwise.
		if ((kinds[option] == 0)
				|| (descriptors[option][currentValues[option]] == 11))
			return false;
		return true;
	}

	/**
	 * Slots outside 0..4 are ignored; the change reaches the store only on the next syncBlobs.
	 */
	public static final void clearBlob(int slot) {
		GameView.lastLoopMillis = 0L;
		if (blobs == null)
			syncBlobs();
		if ((slot >= 0) && (slot < blobs.length)) {
			blobs[slot] = null;
			dirty = true;
		}
	}

	/**
	 * slot must be 0..4, as there is no range check; an array of the same length is reused.
	 */
	public static final void setBlob(int slot, byte[] source, int offset, int length)
	{
		GameView.lastLoopMillis = 0L;
		if (blobs == null)
			syncBlobs();

		if ((blobs[slot] == null)|| (blobs[slot].length != length))
			blobs[slot] = new byte[length];

		System.arraycopy(source, offset, blobs[slot], 0,length);
		dirty = true;
		
	}

	/**
	 * Returns the stored array itself, and edits made through it don't set dirty.
	 */
	public static final byte[] getBlob(int slot) {
		GameView.lastLoopMillis = 0L;
		if (blobs == null)
			syncBlobs();
		return blobs[slot];
	}

	/**
	 * Set by clearBlob and setBlob, cleared after a load or write.
	 */
	private static boolean dirty = false;

	/**
	 * null means not loaded yet; otherwise five slots.
	 */
	private static byte[][] blobs = null;

	// Loads the blob slots on first use, otherwise writes them back if changed.
	// Each slot is stored as a 4-byte length followed by its bytes.
	public static final void syncBlobs() {
		GameView.lastLoopMillis = 0L;
		if (blobs == null) {
			dirty = false;
			blobs = new byte[5][];
			try {
				RecordStore store;
				RecordEnumeration records = (store = RecordStore
						.openRecordStore("d", false)).enumerateRecords(null,
						null, false);
				byte[] data = null;
				if (records.hasNextElement()) {
					data = records.nextRecord();
					store.closeRecordStore();
				}
				if (data != null) {
					int offset = 0;
					for (int j = 0; j < 5; j++) {
						int length = readInt(data, offset);
						offset += 4;
						// A length of 0 reads back as null, so an empty array stored with setBlob
						// returns as null.
						if (length > 0) {
							blobs[j] = new byte[length];
							System.arraycopy(data, offset, blobs[j], 0, length);
							offset += length;
						} else {
							blobs[j] = null;
						}
					}
					return;
				}
			} catch (Exception e) {
				GameView.lastError = e;
			}
			// Reached when the store is missing, empty or unreadable, leaving every slot empty.
			for (int n = 0; n < 5; n++)
				blobs[n] = null;
		} else if (dirty) {
			dirty = false;
			// Four length bytes per slot plus the contents: slots of 3 and 10 bytes give 20 + 13 =
			// 33.
			int total = 0;
			for (int m = 0; m < 5; m++) {
				total += 4;
				if (blobs[m] != null)
					total += blobs[m].length;
			}
			byte[] data = new byte[total];
			int offset = 0;
			for (int n = 0; n < 5; n++) {
				writeInt(blobs[n] != null ? blobs[n].length : 0, data,
						offset);
				offset += 4;
				if (blobs[n] != null) {
					System.arraycopy(blobs[n], 0, data, offset,
							blobs[n].length);
					offset += blobs[n].length;
				}
			}
			try {
				RecordStore store;
				RecordEnumeration records;
				if ((records = (store = RecordStore
						.openRecordStore("d", true)).enumerateRecords(null,
						null, false)).hasNextElement())
					store.setRecord(records
							.nextRecordId(), data, 0,
							data.length);
				else
					store.addRecord(data, 0,
							data.length);
				store.closeRecordStore();
			} catch (Exception e) {
				GameView.lastError = e;
			}
		}
	}

	/**
	 * Indexed by option number, like defaultValues, cache, descriptors and kinds.
	 */
	public static int[] currentValues = null;

	public static int[] defaultValues = null;

	/**
	 * Display objects from createValue, rebuilt lazily by valueAt.
	 */
	public static Object[] cache = null;

	public static int[] labelIds = null;

	public static int[][] descriptors = null;

	/**
	 * Kind 0 makes isEnabled report the option as off.
	 */
	public static byte[] kinds = null;

	static {
		// Six options: {10, 11} is a list, {-100, count, base, step} a numeric range, {-101} a
		// font page, and null has no allowed values.
		labelIds = new int[] { 5, 6, 7, 8, 9, -1 };
		descriptors = new int[][] { { 10, 11 }, { -100, 1, 1, 1 },
				{ 10, 11 }, { -101 },
				null, { -100, 4, 0, 90 }
		};

		// Defaults are never checked by isAllowed; option 3 starts at -1.
		defaultValues = new int[] { 0, 0, 0, -1, 0, 0 };
		kinds = new byte[] { 3, 3, 3, 0, 1, 0 };
		currentValues = new int[defaultValues.length];
		cache = new Object[defaultValues.length];
		System
				.arraycopy(defaultValues, 0, currentValues, 0,
						currentValues.length);
		dirty = false;
		blobs = null;
	}
}
