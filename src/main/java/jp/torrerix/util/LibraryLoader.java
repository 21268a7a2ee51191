package jp.torrerix.util;

import java.util.HashSet;
import java.util.Set;

public class LibraryLoader {

    private static final Set<String> mLoadedLibraryNames = new HashSet<String>();

    private LibraryLoader() {
    }

    /**
     * Calls System.loadLibrary once per name, so several classes can ask for the same library.
     * Its errors reach the caller, and a name that failed is tried again on the next call.
     */
    public static synchronized void loadLibrary(String libraryName) {
        if (!mLoadedLibraryNames.contains(libraryName)) {
            System.loadLibrary(libraryName);
            mLoadedLibraryNames.add(libraryName);
        }
    }
}
