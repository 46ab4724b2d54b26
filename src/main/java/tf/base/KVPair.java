/*
 * Key-value pair shown by its value; a null value prints "null".
 */
package tf.base;

public abstract class KVPair {
	
	public abstract String getKey();

	public abstract Object getValue();
	
	@Override
	public String toString() {
		return String.valueOf(getValue());
	}
}
