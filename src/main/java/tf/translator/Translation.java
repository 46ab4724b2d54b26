/*
 * Holds one translatable text: a key of a class in one locale, with its text, state and saved
 * flag. Equality and hash use only the definition class, full class name, key and locale, so text,
 * state and saved flag can change while the object sits in a HashSet. The class is known either as
 * a Class object or as a full class name string, and getFileKey, getUniqueKey and getPackageName
 * work from whichever is set. The unique key and package name are computed on first use and
 * cached.
 */
package tf.translator;

import java.util.Locale;

public class Translation implements Comparable<Translation>{
	private final String key;
	private final Class<?> definitionClass;
	private String translation;
	private final Locale lang;
	private TranslationState state;
	/**
	 * true unless set otherwise; new entries created for other languages set it false.
	 */
	private boolean saved = true;
	/**
	 * Set by the unique-key constructor or the setter; used when no definition class is present.
	 */
	private String fullClassName;

	/** Transient key for unique identification */
	private transient String uniqueKey;
	
	/**
	 * Splits at the last dot: "tf.ui.Main.title" gives class "tf.ui.Main" and key "title"; a
	 * string without a dot throws StringIndexOutOfBoundsException. State stays null.
	 */
	public Translation(String uniqueKey, Locale lang) {
		int dotIndex = uniqueKey.lastIndexOf('.');
		fullClassName = uniqueKey.substring(0, dotIndex);
		key = uniqueKey.substring(dotIndex+1);
		definitionClass = null;
		this.lang = lang;
	}
	
	/**
	 * Key and locale are required; definitionClass may be null only if setFullClassName supplies
	 * the class afterwards.
	 */
	public Translation(String key, Class<?> definitionClass, Locale lang) {
		// some checks
		if (key==null) throw new IllegalArgumentException("key must be not-null for translation object");
		if (lang==null) throw new IllegalArgumentException("language must be not-null for translation object");
		
		this.key=key;
		this.definitionClass=definitionClass;
		this.lang=lang;
	}
	
	public TranslationState getState() {
		return state;
	}

	public void setState(TranslationState state) {
		this.state = state;
	}

	public String getKey() {
		return key;
	}

	public Class<?> getDefinitionClass() {
		return definitionClass;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public Locale getLang() {
		return lang;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}
	
	/**
	 * reconstruct the file key (simple class name + "." + key) under which this translation is saved in the respective language resource file
	 */
	public String getFileKey(){
		// For class tf.ui.Main and key "title" this returns "Main.title".
		StringBuilder fileKey = new StringBuilder();
		String simpleClassName = this.getSimpleClassName();
		if (simpleClassName==null) throw new IllegalStateException("cannot construct file key for language resources without defininition class");
		fileKey.append(simpleClassName);
		fileKey.append(".");
		if (this.key==null) throw new IllegalStateException("cannot construct file key for language resources without class unique key");
		fileKey.append(this.key);
		return fileKey.toString();
	}
	
	private String getSimpleClassName(){
		// The definition class wins over fullClassName; otherwise the part after the last dot is
		// used.
		if (this.definitionClass != null) return this.definitionClass.getSimpleName();
		if (this.fullClassName != null) {
			int beginIdx = this.fullClassName.lastIndexOf('.')+1;
			return this.fullClassName.substring(beginIdx);
		}
		return null;
	}

	@Override
	public String toString() {
		return this.getUniqueKey()+":"+this.getTranslation()+" - "+this.getState();
	}

	/**
	 * getter for unique (and unchangable) key of this trans object, consisting of class and key
	 * @return
	 */
	public String getUniqueKey(){
		// Cached on first call; a later setFullClassName does not refresh it. Missing parts become
		// "unknownClass" or "unknownKey".
		if (this.uniqueKey==null){
			String className = this.getFullClassName();
			String key = this.getKey();
			this.uniqueKey = (className!=null?className:"unknownClass")+"."+(key!=null?key:"unknownKey");
		}
		return this.uniqueKey;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// An entry built from a Class and one built from only a class name string never match,
		// even for the same class.
		result = prime * result + ((this.definitionClass == null) ? 0 : this.definitionClass.hashCode());
		result = prime * result + ((this.fullClassName == null) ? 0 : this.fullClassName.hashCode());
		result = prime * result + ((this.key == null) ? 0 : this.key.hashCode());
		result = prime * result + ((this.lang == null) ? 0 : this.lang.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		Translation other = (Translation) obj;
		if (this.definitionClass == null) {
			if (other.definitionClass != null)
				return false;
		} else if (!this.definitionClass.equals(other.definitionClass))
			return false;
		if (this.fullClassName == null) {
			if (other.fullClassName != null)
				return false;
		} else if (!this.fullClassName.equals(other.fullClassName))
			return false;
		if (this.key == null) {
			if (other.key != null)
				return false;
		} else if (!this.key.equals(other.key))
			return false;
		if (this.lang == null) {
			if (other.lang != null)
				return false;
		} else if (!this.lang.equals(other.lang))
			return false;
		return true;
	}

	/** setter for full class name of definition class of translation unit */
	public void setFullClassName(String fullClassName) {
		// Changes equality and hash, and is not reflected in an already cached unique key or
		// package name.
		this.fullClassName = fullClassName;
	}

	public String getFullClassName() {
		if (this.fullClassName==null && this.definitionClass != null) return this.definitionClass.getName();
		return this.fullClassName;
	}

	private transient String packageName = null;
	
	public String getPackageName(){
		if (this.packageName == null){
			String cn = this.getFullClassName();
			if (cn==null) return null;
			// "tf.ui.Main" gives "tf.ui"; a class name without a dot throws.
			this.packageName = cn.substring(0, cn.lastIndexOf('.'));
		}
		return this.packageName;
	}

	@Override
	public int compareTo(Translation o) {
		// Compares unique keys only, so the same key in two locales compares as 0 while equals is
		// false.
		return this.getUniqueKey().compareTo(o.getUniqueKey());
	}
}
