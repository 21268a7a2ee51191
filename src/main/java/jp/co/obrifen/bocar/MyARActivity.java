package jp.co.obrifen.bocar;

import jp.torrerix.ar.ARViewActivity;

/**
 * Scenes 1-3 with the rear camera (the inherited useFrontCamera); landscape in the manifest.
 */
public class MyARActivity extends ARViewActivity {
}
