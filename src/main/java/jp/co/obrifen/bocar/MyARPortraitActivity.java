/*
 * Subclasses ARViewActivity only to return true from useFrontCamera.
 */
package jp.co.obrifen.bocar;

import jp.torrerix.ar.ARViewActivity;

public class MyARPortraitActivity extends ARViewActivity {
    @Override
    public boolean useFrontCamera() {
        return true;
    }
}
