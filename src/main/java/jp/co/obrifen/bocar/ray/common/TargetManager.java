/*
 * Registers the page images with the feature-point engine, maps a detected target back to its page
 * number, and records in shared preferences which pages the user has reached. The Target objects
 * are static and are built lazily on the first getTargets call, so setTargets must run before
 * getTargetPage can match anything, and every later call reuses the same objects. Page numbers run
 * consecutively from 0 (cover) to 11 (secret) and double as preference key suffixes, which lets
 * isUnlockedTarget look up the page before the given one.
 */
package jp.co.obrifen.bocar.ray.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.ar.FeaturePointsEngine;

public class TargetManager {
	
	/**
	 * These are consecutive indices, not printed page numbers. isUnlockedTarget relies on each
	 * page's predecessor being the index one lower; for example PAGE_NUM_SECRET (11) follows
	 * PAGE_NUM_24 (10).
	 */
	public static final int PAGE_NUM_COVER					= 0;
	public static final int PAGE_NUM_2						= 1;
	public static final int PAGE_NUM_5						= 2;
	public static final int PAGE_NUM_6						= 3;
	public static final int PAGE_NUM_9						= 4;
	public static final int PAGE_NUM_10						= 5;
	public static final int PAGE_NUM_13						= 6;
	public static final int PAGE_NUM_14						= 7;
	public static final int PAGE_NUM_17						= 8;
	public static final int PAGE_NUM_20						= 9;
	public static final int PAGE_NUM_24						= 10;	
	public static final int PAGE_NUM_SECRET					= 11;
	
	private static TargetManager instance = null;
	
	private Context context = null;
	
	/**
	 * Achievement flags are stored as booleans under SP_KEY plus the page index, for example
	 * SP_KEY_ACHIEVED_PAGE_NUM_3 for PAGE_NUM_6.
	 */
	private static final String SP_NAME = "SP_NAME_ACHIEVEMENT";
	private static final String SP_KEY = "SP_KEY_ACHIEVED_PAGE_NUM_";	
	
	// targets.
	private static FeaturePointsEngine.Target targetCover;
	private static FeaturePointsEngine.Target targetP2;
	private static FeaturePointsEngine.Target targetP5;
	private static FeaturePointsEngine.Target targetP6;
	private static FeaturePointsEngine.Target targetP9;
	private static FeaturePointsEngine.Target targetP10;
	private static FeaturePointsEngine.Target targetP13;
	private static FeaturePointsEngine.Target targetP14;
	private static FeaturePointsEngine.Target targetP17;
	private static FeaturePointsEngine.Target targetP20;
	private static FeaturePointsEngine.Target targetP24;	
	private static FeaturePointsEngine.Target targetSecret;
	
	
	/**
	 * Follows the same singleton rule as ContentManager: a null context gives null, otherwise the
	 * stored context is replaced. The context is used to read raw resources and preferences.
	 */
	public synchronized static TargetManager getInstance(Context context) {
		if (instance == null)
			instance = new TargetManager();
		
		if (context == null) {
			return null;
		} else {
			instance.context = context;
			return instance;
		}
	}
	
	/**
	 * Builds each target only while its static field is null, then adds it to a fresh list in
	 * page-index order, cover first and secret last.
	 */
	private List<FeaturePointsEngine.Target> getTargets() {
		List<FeaturePointsEngine.Target> targets = new ArrayList<FeaturePointsEngine.Target>();
		
		if (targetCover == null)
			targetCover = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_cover);
		targets.add(targetCover);
		
		if (targetP2 == null)
			targetP2 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p2);
		targets.add(targetP2);
		
		if (targetP5 == null)
			targetP5 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p5);
		targets.add(targetP5);
		
		if (targetP6 == null)
			targetP6 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p6);
		targets.add(targetP6);
		
		if (targetP9 == null)
			targetP9 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p9);
		targets.add(targetP9);
		
		if (targetP10 == null)
			targetP10 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p10);
		targets.add(targetP10);
		
		if (targetP13 == null)
			targetP13 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p13);
		targets.add(targetP13);
		
		if (targetP14 == null)
			targetP14 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p14);
		targets.add(targetP14);
		
		if (targetP17 == null)
			targetP17 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p17);
		targets.add(targetP17);
		
		if (targetP20 == null)
			targetP20 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p20);
		targets.add(targetP20);
		
		if (targetP24 == null)
			targetP24 = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_p24);
		targets.add(targetP24);		
		
		if (targetSecret == null)
		{
			targetSecret = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_secret);
			
			// Custom detection parameters for the secret target.
			targetSecret.setMinDetectionCount(30);
			targetSecret.setMatchingThreshold(0.4f);
		}
		targets.add(targetSecret);
		
		return targets;
	}

	/**
	 * Calling this again adds the same static Target objects to the engine again.
	 */
	public void setTargets(FeaturePointsEngine engine) {
		List<FeaturePointsEngine.Target> targets = getTargets();
		for (FeaturePointsEngine.Target target : targets) {
			engine.addTarget(target);
		}
	}
	
	/**
	 * Matches by equals against the static fields in page order and returns -1 when nothing
	 * matches, so callers must treat -1 as no page.
	 */
	public int getTargetPage(FeaturePointsEngine.Target target) {
		int targetPage = -1;
		
		if (target.equals(targetCover))			targetPage = PAGE_NUM_COVER;
		else if (target.equals(targetP2))		targetPage = PAGE_NUM_2;
		else if (target.equals(targetP5))		targetPage = PAGE_NUM_5;
		else if (target.equals(targetP6))		targetPage = PAGE_NUM_6;
		else if (target.equals(targetP9))		targetPage = PAGE_NUM_9;
		else if (target.equals(targetP10))		targetPage = PAGE_NUM_10;
		else if (target.equals(targetP13))		targetPage = PAGE_NUM_13;
		else if (target.equals(targetP14))		targetPage = PAGE_NUM_14;
		else if (target.equals(targetP17))		targetPage = PAGE_NUM_17;
		else if (target.equals(targetP20))		targetPage = PAGE_NUM_20;
		else if (target.equals(targetP24))		targetPage = PAGE_NUM_24;
		else if (target.equals(targetSecret))	targetPage = PAGE_NUM_SECRET;		
		
		return targetPage;
	}	
	
	
	/**
	 * The cover is always unlocked. Any other page is unlocked once the page one index below has
	 * an achievement flag. For PAGE_NUM_2 (1) the key read is SP_KEY_ACHIEVED_PAGE_NUM_0, which is
	 * written when the cover is achieved. Missing keys read as false.
	 */
	public boolean isUnlockedTarget(int targetPage) {
		if (targetPage == PAGE_NUM_COVER)
			return true;
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(SP_KEY + String.valueOf(targetPage - 1), false);
	}
	
	/**
	 * Writes the flag only when it is not set yet. It returns true for a page that is already
	 * achieved, and otherwise the result of commit, which writes synchronously and reports whether
	 * the write succeeded.
	 */
	public boolean setAchievementForTarget(int targetPage) {
		boolean result = true;
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (!sp.getBoolean(SP_KEY + String.valueOf(targetPage), false)) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(SP_KEY + String.valueOf(targetPage), true);
			result = editor.commit();
		}
		return result;
	}
	
}
