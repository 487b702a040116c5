/*
 * Stand-in for org.chm.ChmEnumerator of the CHM library the app was built with (not served):
 * called by ChmFile.enumerate once for every object that matches.
 */
package org.chm;

public interface ChmEnumerator {
    void enumerate(ChmUnitInfo unit);
}
