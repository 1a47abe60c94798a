/*
 * Converts a value to a tagged binary form on a DataOutputStream and back. writeObject emits a
 * leading byte 1 and a null flag, and then, for non-null values, a one-byte type tag followed by
 * that type's payload. readObject reads the same sequence, ignores the leading byte and switches
 * on the tag to rebuild the value. Object arrays, Hashtables and Vectors recurse through the same
 * two methods for each element, so nested values carry their own header. BinarySerializable values
 * are rebuilt by class name through a no-argument constructor and then fill themselves in through
 * readFrom.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

public final class ObjectSerializer {
	/**
	 * The instanceof chain depends on its order: BinarySerializable[] is tested before Object[],
	 * and Stack before plain Vector, because each is also the later type. An unsupported type
	 * throws IOException after the header byte and null flag are already written.
	 */
	public static void writeObject(Object value, DataOutputStream out) throws IOException {
		out.writeByte((byte) 1);
		boolean isNull = value == null;
		out.writeBoolean(isNull);
		if (!isNull) {
			int index;
			if (value instanceof BinarySerializable) {
				// Tag 0 is followed by the concrete class name and then whatever writeTo writes;
				// the reader needs that class to be loadable by name and to have a public
				// no-argument constructor.
				out.writeByte((byte) 0);
				out.writeUTF(value.getClass().getName());
				((BinarySerializable) value).writeTo(out);
			} else if (value instanceof BinarySerializable[]) {
				out.writeByte((byte) 1);
				String arrayClassName = value.getClass().getName();
				// element class name taken from the array class name "[Lname;"
				out.writeUTF(arrayClassName.substring(arrayClassName.lastIndexOf('[') + 2, arrayClassName.length() - 1));
				BinarySerializable[] items = (BinarySerializable[]) value;
				out.writeInt(items.length);
				// each element class is written once after a 0 marker and referenced by its id afterwards
				Hashtable classIds = new Hashtable();
				Class lastClass = null;
				byte lastClassId = 0;
				byte classCount = 0;

				// Example with elements of classes A, A, B, A: the first A writes 0 and "A" (id
				// 1), the second matches lastClass and writes 1, B writes 0 and "B" (id 2), and
				// the last A is found in classIds and writes 1.
				for (index = 0; index < items.length; ++index) {
					BinarySerializable item = items[index];
					// Each element must be non-null, because getClass is called on it.
					Class itemClass = item.getClass();
					if (itemClass == lastClass) {
						out.writeByte(lastClassId);
					} else {
						Byte knownId = (Byte) classIds.get(itemClass);
						if (knownId != null) {
							out.writeByte(knownId.byteValue());
						} else {
							++classCount;
							lastClassId = classCount;
							out.writeByte((byte) 0);
							String className = itemClass.getName();
							out.writeUTF(className);
							classIds.put(itemClass, new Byte(lastClassId));
							lastClass = itemClass;
						}
					}

					item.writeTo(out);
				}
			} else if (value instanceof Object[]) {
				// Tag 2 is read back as a plain Object[], so the original component type of the
				// array is not kept.
				out.writeByte((byte) 2);
				Object[] values = (Object[]) value;
				out.writeInt(values.length);

				for (index = 0; index < values.length; ++index) {
					writeObject(values[index], out);
				}
			} else if (value instanceof Byte) {
				out.writeByte((byte) 3);
				out.writeByte(((Byte) value).byteValue());
			} else if (value instanceof Short) {
				out.writeByte((byte) 4);
				out.writeShort(((Short) value).shortValue());
			} else if (value instanceof Integer) {
				out.writeByte((byte) 5);
				out.writeInt(((Integer) value).intValue());
			} else if (value instanceof Long) {
				out.writeByte((byte) 6);
				out.writeLong(((Long) value).longValue());
			} else if (value instanceof Float) {
				out.writeByte((byte) 7);
				out.writeFloat(((Float) value).floatValue());
			} else if (value instanceof Double) {
				out.writeByte((byte) 8);
				out.writeDouble(((Double) value).doubleValue());
			} else if (value instanceof String) {
				out.writeByte((byte) 9);
				// writeUTF uses modified UTF-8 with a two-byte length, so a string whose encoding
				// exceeds 65535 bytes makes it throw UTFDataFormatException.
				out.writeUTF((String) value);
			} else if (value instanceof StringBuffer) {
				out.writeByte((byte) 10);
				out.writeUTF(((StringBuffer) value).toString());
			} else if (value instanceof Character) {
				out.writeByte((byte) 11);
				out.writeChar(((Character) value).charValue());
			} else if (value instanceof Boolean) {
				out.writeByte((byte) 12);
				out.writeBoolean(((Boolean) value).booleanValue());
			} else if (value instanceof Date) {
				out.writeByte((byte) 13);
				// Date and Calendar are both stored as milliseconds since the epoch; on reading, a
				// Calendar comes from Calendar.getInstance, so its time zone and other settings
				// are those of the reading side.
				out.writeLong(((Date) value).getTime());
			} else if (value instanceof Calendar) {
				out.writeByte((byte) 14);
				out.writeLong(((Calendar) value).getTime().getTime());
			} else if (value instanceof Random) {
				// Only the tag is written; readObject returns a new Random, so the seed and state
				// are not kept.
				out.writeByte((byte) 15);
			} else {
				Object key;
				if (value instanceof Hashtable) {
					out.writeByte((byte) 16);
					Hashtable table = (Hashtable) value;
					out.writeInt(table.size());

					Enumeration keys;
					// The loop's update clause writes each value right after its key, so entries
					// appear as key, value pairs, matching the two readObject calls on the read
					// side.
					for (keys = table.keys(); keys.hasMoreElements(); writeObject(table.get(key), out)) {
						key = keys.nextElement();
						writeObject(key, out);
					}
				} else if (value instanceof Vector) {
					if (value instanceof Stack) {
						// Tag 17 marks a Stack so that readObject rebuilds a Stack instead of a
						// Vector; elements keep their index order in both cases.
						out.writeByte((byte) 17);
					} else {
						out.writeByte((byte) 18);
					}

					Vector vector = (Vector) value;
					int size = vector.size();
					out.writeInt(size);

					for (index = 0; index < size; ++index) {
						writeObject(vector.elementAt(index), out);
					}
				} else if (value instanceof byte[]) {
					out.writeByte((byte) 22);
					byte[] bytes = (byte[]) value;
					out.writeInt(bytes.length);
					// The bytes are written raw after the length, and the reader fills them back
					// with readFully.
					out.write(bytes, 0, bytes.length);
				} else if (value instanceof short[]) {
					out.writeByte((byte) 23);
					short[] shorts = (short[]) value;
					out.writeInt(shorts.length);

					for (index = 0; index < shorts.length; ++index) {
						out.writeShort(shorts[index]);
					}
				} else if (value instanceof int[]) {
					out.writeByte((byte) 24);
					int[] ints = (int[]) value;
					out.writeInt(ints.length);

					for (index = 0; index < ints.length; ++index) {
						out.writeInt(ints[index]);
					}
				} else if (value instanceof long[]) {
					out.writeByte((byte) 25);
					long[] longs = (long[]) value;
					out.writeInt(longs.length);

					for (index = 0; index < longs.length; ++index) {
						out.writeLong(longs[index]);
					}
				} else if (value instanceof float[]) {
					out.writeByte((byte) 26);
					float[] floats = (float[]) value;
					out.writeInt(floats.length);

					for (index = 0; index < floats.length; ++index) {
						out.writeFloat(floats[index]);
					}
				} else if (value instanceof double[]) {
					out.writeByte((byte) 27);
					double[] doubles = (double[]) value;
					out.writeInt(doubles.length);

					for (index = 0; index < doubles.length; ++index) {
						out.writeDouble(doubles[index]);
					}
				} else if (value instanceof char[]) {
					out.writeByte((byte) 28);
					char[] chars = (char[]) value;
					out.writeInt(chars.length);

					for (index = 0; index < chars.length; ++index) {
						out.writeChar(chars[index]);
					}
				} else if (value instanceof boolean[]) {
					out.writeByte((byte) 29);
					boolean[] booleans = (boolean[]) value;
					out.writeInt(booleans.length);

					for (index = 0; index < booleans.length; ++index) {
						out.writeBoolean(booleans[index]);
					}
				} else {
					if (!(value instanceof String[])) {
						throw new IOException("Cannot serialize " + value.getClass().getName());
					}

					out.writeByte((byte) 30);
					String[] strings = (String[]) value;
					out.writeInt(strings.length);

					for (index = 0; index < strings.length; ++index) {
						out.writeUTF(strings[index]);
					}
				}
			}
		}
	}

	public static Object readObject(DataInputStream in) throws IOException {
		// The leading byte is read only to keep the stream aligned; its value is not checked.
		in.readByte();
		if (in.readBoolean()) {
			return null;
		} else {
			byte type = in.readByte();

			String className;
			int length;
			int index;
			switch (type) {
				case 0:
					className = in.readUTF();

					BinarySerializable object;
					try {
						// Loading and instantiation failures, including a class that is not
						// BinarySerializable, are rethrown as IOException carrying the cause's
						// text.
						object = (BinarySerializable) Class.forName(className).newInstance();
					} catch (Exception e) {
						throw new IOException(e.toString());
					}

					object.readFrom(in);
					return object;
				case 1:
					// The element class name is discarded, and the result is always a
					// BinarySerializable[].
					in.readUTF();
					length = in.readInt();
					BinarySerializable[] items = new BinarySerializable[length];
					// The class table starts at min(length, 7) slots and grows by 7: for length 3
					// it has 3 slots, and a table of 7 grows to 14 when an eighth new class
					// arrives.
					Class[] classes = new Class[Math.min(length, 7)];
					index = 0;
					byte classCount = 0;

					while (true) {
						if (index >= items.length) {
							return items;
						}

						// 0 announces a new class name, any other value refers to a class read before
						byte classId = in.readByte();
						Class itemClass;
						if (classId == 0) {
							className = in.readUTF();

							try {
								itemClass = Class.forName(className);
							} catch (ClassNotFoundException e) {
								throw new IOException(e.toString());
							}

							if (classCount >= classes.length) {
								Class[] grown = new Class[classes.length + 7];
								System.arraycopy(classes, 0, grown, 0, classes.length);
								classes = grown;
							}

							classes[classCount] = itemClass;
							++classCount;
						} else {
							// The writer numbers classes from 1, so id 1 maps to classes[0].
							--classId;
							itemClass = classes[classId];
						}

						try {
							items[index] = (BinarySerializable) itemClass.newInstance();
							// The index advances only after the element is created and stored, so
							// readFrom runs on the element just added.
							items[index++].readFrom(in);
						} catch (Exception e) {
							throw new IOException(e.toString());
						}
					}
				case 2:
					Object[] values = new Object[in.readInt()];

					for (index = 0; index < values.length; ++index) {
						values[index] = readObject(in);
					}

					return values;
				case 3:
					return new Byte(in.readByte());
				case 4:
					return new Short(in.readShort());
				case 5:
					return new Integer(in.readInt());
				case 6:
					return new Long(in.readLong());
				case 7:
					return new Float(in.readFloat());
				case 8:
					return new Double(in.readDouble());
				case 9:
					return in.readUTF();
				case 10:
					return new StringBuffer(in.readUTF());
				case 11:
					return new Character(in.readChar());
				case 12:
					return new Boolean(in.readBoolean());
				case 13:
					return new Date(in.readLong());
				case 14:
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(in.readLong()));
					return calendar;
				case 15:
					return new Random();
				case 16:
					length = in.readInt();
					Hashtable table = new Hashtable(length);
					index = 0;

					while (true) {
						if (index >= length) {
							return table;
						}

						// Java evaluates arguments left to right, so the key is read before its
						// value, matching the write order.
						table.put(readObject(in), readObject(in));
						++index;
					}
				case 17:
				case 18:
					length = in.readInt();
					Vector vector;
					// Only the Vector is presized to the length; the Stack is created with no
					// capacity argument.
					if (type == 17) {
						vector = new Stack();
					} else {
						vector = new Vector(length);
					}

					index = 0;

					while (true) {
						if (index >= length) {
							return vector;
						}

						vector.addElement(readObject(in));
						++index;
					}
				case 19:
				case 20:
				case 21:
				default:
					// Tags 19 to 21, and any other tag not handled here, are rejected as unknown.
					throw new IOException("Unknown type: " + type);
				case 22:
					byte[] bytes = new byte[in.readInt()];
					in.readFully(bytes);
					return bytes;
				case 23:
					length = in.readInt();
					short[] shorts = new short[length];
					index = 0;

					while (true) {
						if (index >= length) {
							return shorts;
						}

						shorts[index] = in.readShort();
						++index;
					}
				case 24:
					length = in.readInt();
					int[] ints = new int[length];
					index = 0;

					while (true) {
						if (index >= length) {
							return ints;
						}

						ints[index] = in.readInt();
						++index;
					}
				case 25:
					length = in.readInt();
					long[] longs = new long[length];
					index = 0;

					while (true) {
						if (index >= length) {
							return longs;
						}

						longs[index] = in.readLong();
						++index;
					}
				case 26:
					length = in.readInt();
					float[] floats = new float[length];
					index = 0;

					while (true) {
						if (index >= length) {
							return floats;
						}

						floats[index] = in.readFloat();
						++index;
					}
				case 27:
					length = in.readInt();
					double[] doubles = new double[length];
					index = 0;

					while (true) {
						if (index >= length) {
							return doubles;
						}

						doubles[index] = in.readDouble();
						++index;
					}
				case 28:
					length = in.readInt();
					char[] chars = new char[length];
					index = 0;

					while (true) {
						if (index >= length) {
							return chars;
						}

						chars[index] = in.readChar();
						++index;
					}
				case 29:
					length = in.readInt();
					boolean[] booleans = new boolean[length];
					index = 0;

					while (true) {
						if (index >= length) {
							return booleans;
						}

						booleans[index] = in.readBoolean();
						++index;
					}
				case 30:
					length = in.readInt();
					String[] strings = new String[length];
					index = 0;

					while (true) {
						if (index >= length) {
							return strings;
						}

						strings[index] = in.readUTF();
						++index;
					}
			}
		}
	}
}
