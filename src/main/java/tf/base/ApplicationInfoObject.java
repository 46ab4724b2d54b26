/*
 * Holds application-wide settings in one lazily created instance: string properties whose changes
 * are pushed to registered listeners, the current, log and default languages with fallbacks, and
 * the directory holding language resources. That directory is searched on first request starting
 * from the executionDirectory property, so setExecutionDir or setProperty must run before
 * getLanguageResourceDirectory unless the directory was set directly. The search first tries an
 * IDA deployment path beside an execution directory named Translator, then walks the execution
 * directory tree depth-first.
 */
package tf.base;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Singleton
 * 
 */
public class ApplicationInfoObject {

    private final static Logger log = Logger.getLogger(ApplicationInfoObject.class);

    private static ApplicationInfoObject instance = null;
    
    /**
     * Listeners are kept in registration order and duplicates are allowed.
     */
    private final List<PropertyChangeListener> listeners = new ArrayList<>(1);

    public final static String PROPERTY_NAME_EXECUTION_DIRECTORY = "executionDirectory";
    private final Properties properties = new Properties();
    
    private Locale currentLanguage;
    private Locale logLanguage;
    private Locale defaultLanguage;
    
	//Das Verzeichnis in dem nach Language Resources gesucht wird
	//kann auch ein Basisverzeichnis sein
	//wird anfangs nicht gesetzt ! (wird beim ersten Zugriff gesucht, wenn leer)
	private File languageResourceDirectory;
	/**
	 * Defaults to true; only stored and returned by this class.
	 */
	private boolean readLanguageResources = true;
    
	private Class<?> defaultClass;

    private ApplicationInfoObject() {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static ApplicationInfoObject getInstance() {
        if (instance == null) {
            instance = new ApplicationInfoObject();
        }
        return instance;
    }

    /**
     * An event fires only when the stored value changes, e.g. setting "a" twice fires once.
     * Properties rejects a null value with NullPointerException.
     */
    public void setProperty(String propertyName, String newValue) {
        Object oldValue = properties.get(propertyName);
        properties.setProperty(propertyName, newValue);
        if ((oldValue == null && newValue != null) || !Objects.equals(oldValue, newValue)) {
            firePropertyChangeEvent(propertyName, oldValue, newValue);
        }
    }

    /**
     * Listeners run synchronously on the caller's thread; the old value is null for a newly added
     * property.
     */
    private void firePropertyChangeEvent(String propertyName, Object oldValue, String newValue) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }

    public Locale getCurrentLanguage() {
    	return currentLanguage;
    }

    public Locale getLogLanguage() {
    	// Falls back to English and stores it; setting null later makes the next call return
    	// English again.
    	if(logLanguage == null) {
    		logLanguage = Locale.ENGLISH;
    	}
    	return logLanguage;
    }

    public void setCurrentLanguage(Locale currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public void setLogLanguage(Locale logLanguage) {
        this.logLanguage = logLanguage;
    }

    //Haupt-(/Default-)sprache, ohne Angabe Deutsch
    public Locale getDefaultLanguage() {
    	// Returns German while no default is set, without storing it.
    	return defaultLanguage != null ? defaultLanguage : Locale.GERMAN;
    }
    
    //Haupt-(/Default-)sprache
    public void setDefaultLanguage(Locale defaultLanguage) {
    	this.defaultLanguage = defaultLanguage;
    }
    
    /**
     * versucht Sprachresourcenverzeichnis zu finden
     */
    public File getLanguageResourceDirectory() {
    	// Only a non-null result is cached, so a search that found nothing runs again on the next
    	// call.
    	if (languageResourceDirectory == null) {
    		languageResourceDirectory = searchLanguageResourceDirectory();
    	}
		return languageResourceDirectory;
	}
    
    private File searchLanguageResourceDirectory() {
    	String ed = getProperty(PROPERTY_NAME_EXECUTION_DIRECTORY);
    	if(ed == null) {
    		// Without the executionDirectory property there is no starting point, so the search
    		// refuses to run.
    		throw new IllegalStateException("attempt to search language resources before setting executionDirectory property in ApplicationInfoObject");
    	}
    	File here = new File(ed);
    	File lr;
    	// Special case: next to a Translator directory the deployed IDA resources are preferred
    	// over anything below the execution directory.
    	if(here.getName().equals("Translator") ) {
    		// E.g. an execution directory /work/Translator gives
    		// /work/IDA/target/installed/config/languageResources, which is then searched like any
    		// other tree.
    		File idaDeploy = new File(
    				here.getParentFile().getAbsolutePath()+File.separator+
    				"IDA"+File.separator+
    				"target/installed/config/languageResources");
    		log.debug("search ida path relative to parent path in:"+idaDeploy.getAbsolutePath());
    		if(idaDeploy.exists()) {
    			lr = checkFolder(idaDeploy);
        		if(lr != null) {
        			log.debug("found translation resources: "+lr.getAbsolutePath());
        			return lr;
        		}
    		}
    	}
    	log.debug("search translation resource files (*.tr) recursively from: "+here.getAbsolutePath());
    	// Fallback: search the whole tree below the execution directory; null when nothing
    	// qualifies.
    	lr = checkFolder(here);
    	if(lr != null) {
    		log.debug("found translation resources: "+lr.getAbsolutePath());
    	}
    	return lr;
    }
    
    /**
     * Depth-first, pre-order search returning the first qualifying directory; since listFiles
     * gives no fixed order, which of several candidates wins depends on the file system.
     */
    private File checkFolder(File dir) {
		if(isLanguageResourceDir(dir)) {
			return dir;
		}
		
		// listFiles returns null for unreadable directories, which are then skipped.
		File[] files = dir.listFiles();
		if(files != null) {
			for(File child : files) {
				if(child.isDirectory()) {
					File lr = checkFolder(child);
					if(lr != null) {
						return lr;
					}
				}
			}
		}
		return null;
	}

	//wenn es drei-buchstaben-language ordner mit .tr-Dateien oder direkt .tr-Dateien darin gibt
    private boolean isLanguageResourceDir(File f) {
    	// Null or a non-directory never qualifies.
    	if (f == null || f.isDirectory() == false) {
    		
    	} else {
    		File[] files = f.listFiles();
    		if(files != null) {
    			for (File child : files) {
    				// A three-character subdirectory qualifies its parent if it directly holds a
    				// .tr file, e.g. deu/texts.tr.
    				if(child.isDirectory() && child.getName().length() == 3) {
    					File[] files1 = child.listFiles();
                		if(files1 != null) {
                			for(File cc : files1) {
                				if(cc.isFile() && cc.getName().endsWith(".tr")) {
                					return true;
                				}
                			}
                		}
    				}
    				// A direct child ending in .tr also qualifies, whether it is a file or a
    				// directory.
    				if(child.getName().endsWith(".tr")) {
    					return true;
    				}
    			}
    		}
    	}
		return false;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
        listeners.add(l);
    }

    /**
     * Removes one occurrence; returns false if the listener was not registered.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener l) {
        return listeners.remove(l);
    }

    public String getProperty(String pn) {
        return properties.getProperty(pn);
    }
    
    public void setExecutionDir(File executionDirectory) {
		// Stored as an absolute path and fires a change event; an already cached language
		// directory is not searched again.
		setProperty(ApplicationInfoObject.PROPERTY_NAME_EXECUTION_DIRECTORY, executionDirectory.getAbsolutePath());
	}

	public void setLanguageResourceDirectory(File languageResourceDirectory) {
		this.languageResourceDirectory = languageResourceDirectory;
	}
	
	public void setReadLanguageResources(boolean readLanguageResources) {
		this.readLanguageResources = readLanguageResources;
	}

	public boolean isReadLanguageResources() {
		return readLanguageResources;
	}

	public Class<?> getDefaultClass() {
		return defaultClass;
	}

	public void setDefaultClass(Class<?> defaultClass) {
		this.defaultClass = defaultClass;
	}

}
