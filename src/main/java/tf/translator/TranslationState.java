/*
 * Lists the states a translation can have, each with an ordering level from 1 to 7 and a display
 * text. The status filter keeps entries up to a chosen level and sorts its choices by these
 * levels. toString shows the display text, or the constant name when none is set.
 */
package tf.translator;

import tf.base.Trans;

public enum TranslationState {
	NOT_TRANSLATED	(1, TranslationStateTranslatables.NOT_TRANSLATED),
	UNKNOWN					(2, TranslationStateTranslatables.UNKNOWN),
	INSECURE				(3, TranslationStateTranslatables.INSECURE),
	SOURCE_CHANGED	(4, TranslationStateTranslatables.SOURCE_CHANGED),
	TRANSLATED			(5, TranslationStateTranslatables.TRANSLATED),
	DEFAULT					(6, TranslationStateTranslatables.DEFAULT),
	REMOVED					(7, TranslationStateTranslatables.REMOVED),
	;
	
	private final Trans userRep;
	private final int level;

	private TranslationState(Integer level, Trans userRep) {
		this.userRep = userRep;
		this.level = level;
	}
	
	public String getUserRepresentation(){
		return userRep.getTranslation();
	}

	public int getLevel() {
		return level;
	}
 

	@Override
	public String toString(){
		return userRep != null ? userRep.getTranslation() : name();
	}
}
