package com.talromex.kuqi.lrc;

/**
 * Told when a query of local songs has finished.
 */
public interface IQueryFinished {
}
