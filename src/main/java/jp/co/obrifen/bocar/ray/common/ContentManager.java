/*
 * Keeps a single content object for whichever page the tracker last reported, and forwards frame,
 * rotation and touch calls to it. A page number from TargetManager picks the BOCContent subclass
 * to build. When the reported page changes, the old content is reset and a new one is built, so at
 * most one content exists at a time. currentPageNum and currentContent move together: -1 with null
 * after a reset, or a page number with the content built for it.
 */
package jp.co.obrifen.bocar.ray.common;

import android.content.Context;
import android.view.MotionEvent;

import jp.co.obrifen.bocar.ray.content.BOCContent;
import jp.co.obrifen.bocar.ray.content.BOCContentCover;
import jp.co.obrifen.bocar.ray.content.BOCContentP10;
import jp.co.obrifen.bocar.ray.content.BOCContentP13;
import jp.co.obrifen.bocar.ray.content.BOCContentP14;
import jp.co.obrifen.bocar.ray.content.BOCContentP17;
import jp.co.obrifen.bocar.ray.content.BOCContentP2;
import jp.co.obrifen.bocar.ray.content.BOCContentP20;
import jp.co.obrifen.bocar.ray.content.BOCContentP24;
import jp.co.obrifen.bocar.ray.content.BOCContentP5;
import jp.co.obrifen.bocar.ray.content.BOCContentP6;
import jp.co.obrifen.bocar.ray.content.BOCContentP9;
import jp.co.obrifen.bocar.ray.content.BOCContentSecret;

public class ContentManager {
	
	private static ContentManager instance = null;
	
	private Context context = null;
	private BOCContent currentContent = null;
	private int currentPageNum = -1;	
	
	/**
	 * Creates the singleton on the first call even when context is null, but hands it out only for
	 * a non-null context. Each such call overwrites the stored context, so content built
	 * afterwards uses the latest one.
	 */
	public synchronized static ContentManager getInstance(Context context) {
		if (instance == null)
			instance = new ContentManager();
		
		if (context == null) {
			return null;
		} else {
			instance.context = context;
			return instance;
		}
	}
	
	/**
	 * Builds the content for currentPageNum, giving each numbered page the name of its scan movie
	 * asset. A page number outside the listed constants leaves currentContent null.
	 */
	private void initCurrentContent() {
		if (currentContent != null) {
			currentContent = null;
		}
		
		switch (currentPageNum) {
			case TargetManager.PAGE_NUM_COVER:
				currentContent = new BOCContentCover(context);
				break;
			case TargetManager.PAGE_NUM_2:
				currentContent = new BOCContentP2(context, "scan_p2united.webm");
				break;
			case TargetManager.PAGE_NUM_5:
				currentContent = new BOCContentP5(context, "scan_p5united.webm");
				break;
			case TargetManager.PAGE_NUM_6:
				currentContent = new BOCContentP6(context, "scan_p6united.webm");
				break;
			case TargetManager.PAGE_NUM_9:
				currentContent = new BOCContentP9(context, "scan_p9united.webm");
				break;
			case TargetManager.PAGE_NUM_10:
				currentContent = new BOCContentP10(context, "scan_p10united.webm");
				break;
			case TargetManager.PAGE_NUM_13:
				currentContent = new BOCContentP13(context, "scan_p13united.webm");
				break;
			case TargetManager.PAGE_NUM_14:
				currentContent = new BOCContentP14(context, "scan_p14united.webm");
				break;
			case TargetManager.PAGE_NUM_17:
				currentContent = new BOCContentP17(context, "scan_p17united.webm");
				break;
			case TargetManager.PAGE_NUM_20:
				currentContent = new BOCContentP20(context, "scan_p20united.webm");
				break;			
			case TargetManager.PAGE_NUM_24:
				currentContent = new BOCContentP24(context, "scan_p24united.webm");
				break;
			case TargetManager.PAGE_NUM_SECRET:
				currentContent = new BOCContentSecret(context);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Order matters: the old content is released while currentPageNum still names it, and the new
	 * number is stored before initCurrentContent reads it.
	 */
	private void updateCurrentContent(int resultPageNum) {
		resetCurrentContent();
		currentPageNum = resultPageNum;
		initCurrentContent();
	}
	
	public boolean isCurrentContent(int resultPageNum) {
		return (currentPageNum == resultPageNum);
	}
	
	public void resetCurrentContent() {
		if (currentContent != null) {
			currentContent.resetContent();
			currentContent = null;
		}
		currentPageNum = -1;
	}
	
	public boolean isContentShowing() {
		return (currentContent != null);
	}
	
	/**
	 * Takes the detected page on each call. Only a change of page rebuilds the content; otherwise
	 * the existing content keeps its animation state and just draws its next frame.
	 */
	public void handleCurrentContentForResult(int resultPageNum) {
		if (!isCurrentContent(resultPageNum)) {			
			updateCurrentContent(resultPageNum);
		}
		currentContent.handleContents();
	}
	
	/**
	 * The cast holds because initCurrentContent builds a BOCContentCover for PAGE_NUM_COVER.
	 */
	public void handleRotation() {
		if (isCurrentContent(TargetManager.PAGE_NUM_COVER)) {
			BOCContentCover coverContent = (BOCContentCover)currentContent;
			coverContent.handleRotation();
		}
	}
	
	/**
	 * Touches are dropped while no content exists or while its scan movie is still playing.
	 */
	public void handleOnPressFeedImage() {
		if (currentContent != null && currentContent.shouldHandleEvent()) {
			currentContent.onPressFeed();
		}
	}	
	
	public void handleOnPressTelopImage() {
		if (currentContent != null && currentContent.shouldHandleEvent()) {
			currentContent.onPressFeed();
		}
	}
	
	public void handleOnPressScreen(MotionEvent event) {
		if (currentContent != null && currentContent.shouldHandleEvent()) {
			currentContent.onPressScreen(event);
		}
	}
	

}
