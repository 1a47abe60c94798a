/*
 * Pairs a name with a Class; toString returns the name, so the pair prints as that label.
 */
package unnamed;

public class NamedClass {
	private Class targetClass;
	private String name;

	public NamedClass(String firstField, Class secondField) {
		super();
		this.name = firstField;
		this.targetClass = secondField;
	}

	public Class getTargetClass() {
		return this.targetClass;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
