/*
 * Array-backed list of objects that can be read by index, overwritten in place, extended in bulk
 * from arrays or other lists, and written to or read from a data stream. size counts the slots in
 * use. The array may be longer, and only its first size entries count as contents.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GrowableList
implements BinarySerializable
{
private int size;
private Object[] elements;
private int growth;

public GrowableList()
{
this(10, 75);
}

public GrowableList(int initialCapacity)
{
this(initialCapacity, 75);
}

public GrowableList(int initialCapacity, int growth)
{
this.elements = new Object[initialCapacity];
this.growth = growth;
}

public int size()
{
return this.size;
}

public Object get(int index)
{
// Bounds come from size, not from the array length, so spare capacity slots are out of range.
if ((index < 0) || (index >= this.size))
throw new IndexOutOfBoundsException("the index [" + index + "] is not valid for this list with the size [" + this.size + "].");
return this.elements[index];
}

public Object set(int index, Object value)
{
if ((index < 0) || (index >= this.size))
throw new IndexOutOfBoundsException("the index [" + index + "] is not valid for this list with the size [" + this.size + "].");
Object old = this.elements[index];
this.elements[index] = value;

return old;
}

public String toString()
{
// The initial capacity assumes about 23 characters per element; the StringBuffer grows if that is
// too little.
StringBuffer res = new StringBuffer(this.size * 23);
res.append(super.toString());
res.append("{\n");
for (int i = 0; i < this.size; i++)
{
res.append(this.elements[i]);
res.append('\n');
}
res.append('}');

return res.toString();
}

public void addList(GrowableList elementsList)
{
// Copies only the other list's used slots, not its spare capacity.
appendRange(elementsList.elements, 0, elementsList.size);
}

public void addArray(Object[] elementsArray)
{
appendRange(elementsArray, 0, elementsArray.length);
}

public void appendRange(Object[] elementsArray, int offs, int count)
{
int newSize = this.size + count;
// When the array is too small, the new one is exactly newSize long with no spare room: appending 5
// items to a full list of 10 gives an array of 15, and the next append reallocates again.
if (newSize > this.elements.length)
{
Object[] newElements = new Object[newSize];
System.arraycopy(this.elements, 0, newElements, 0, this.size);

System.arraycopy(elementsArray, offs, newElements, this.size, count);
this.elements = newElements;
}
else
{
System.arraycopy(elementsArray, offs, this.elements, this.size, count);
}

this.size = newSize;
}

public void readFrom(DataInputStream is)
throws IOException
{
// Stream layout matches writeTo: element count, growth value, then each element through
// ObjectSerializer.
int cnt = is.readInt();
int g = is.readInt();
Object[] elms = new Object[cnt];
for (int idx = 0; idx < elms.length; idx++) {
elms[idx] = ObjectSerializer.readObject(is);
}
// Replaces the array with one exactly cnt long and discards the previous contents.
this.elements = elms;
this.size = cnt;
this.growth = g;
}

public void writeTo(DataOutputStream os)
throws IOException
{
os.writeInt(this.size);
os.writeInt(this.growth);
for (int idx = 0; idx < this.size; idx++)
ObjectSerializer.writeObject(this.elements[idx], os);
}
}
