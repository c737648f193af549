/*
 * Lets callers get the DrawThread that an implementer owns, so they can hand work or layers to it.
 */
package com.dranenor.speedtest.softfacade;

import com.dranenor.speedtest.renderer.DrawThread;

public interface DrawThreadProvider
{
    DrawThread getDrawThread();
}
