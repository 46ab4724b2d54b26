package tf.translator;

/**
 * The translator started as TU change checker: its overview offers to categorize the translation
 * units of the default language.
 */
public class TUChangeChecker extends Translator {

    private static final long serialVersionUID = 1L;

    public TUChangeChecker() {
        super(null);
    }

    @Override
    public boolean isTUChangeChecker() {
        return true;
    }

    public static void main(String[] args) {
        prepareStart();
        new TUChangeChecker();
    }
}
