/*
 * Interface that maps a previous CellServiceState to a returned one.
 */
package com.dranenor.speedtestengine;

public interface Transformer {
    boolean isEnabled();
    CellServiceState transform(CellServiceState previousState);
}
