/*
 * Lets Engine.Adjuster make a new Filter whenever a tracking id appears for the first time.
 */
package jp.torrerix.ar;

/**
 * 追跡する対象ごとにフィルタを作る
 */
public interface FilterFactory {
	Filter createFilter();
}
