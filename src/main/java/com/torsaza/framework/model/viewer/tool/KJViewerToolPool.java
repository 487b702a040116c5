/*
 * Holds the tools bound to one document and forwards touch and key events to whichever tool is
 * active. Each init variant first clears the pool, then adds the tools and calls onCreate(doc) on
 * each one. Only the array and single-tool variants pick an active tool; the list variant leaves
 * none active. setActiveTool calls onDeactive on the old tool before onActive on the new one. The
 * event methods do nothing while no tool is active.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.IDocument;

import java.util.ArrayList;
import java.util.List;

public final class KJViewerToolPool {
    protected IDocument doc;
    protected IKJViewerTool activeTool;
    protected List<IKJViewerTool> tools = new ArrayList<IKJViewerTool>();

    public KJViewerToolPool(IDocument doc) {
        this.doc = doc;
    }

    public int count() {
        return tools.size();
    }

    public IKJViewerTool get(int index) {
        return tools.get(index);
    }

    public IKJViewerTool findByName(String name) {
        for (IKJViewerTool tool : tools) {
            // Matching ignores case and returns the first hit, so a later tool with a duplicate
            // name is never found; a null name throws, because equalsIgnoreCase is called on it.
            if (name.equalsIgnoreCase(tool.getName().toString()))
                return tool;
        }
        return null;
    }

    /**
     * The tool that receives the touch and key events.
     */
    public IKJViewerTool getActiveTool() {
        return activeTool;
    }

    public void setActiveTool(IKJViewerTool tool) {
        // Re-selecting the current tool returns early, so that tool does not get a deactivate and
        // activate pair.
        if (tool == activeTool) return;
        if (activeTool != null) {
            activeTool.onDeactive();
        }
        activeTool = tool;
        if (activeTool != null) {
            activeTool.onActive();
        }
    }

    public void init(List<IKJViewerTool> toolsList) {
        // clear() resets activeTool to null, so after this call no tool is active until
        // setActiveTool is called.
        clear();
        tools.addAll(toolsList);
        for (IKJViewerTool tool : tools) {
            tool.onCreate(doc);
        }
    }

    public void init(IKJViewerTool[] toolsList, int activeIndex) {
        clear();

        if (toolsList != null) {
            for (int i = 0; i < toolsList.length; i++) {
                IKJViewerTool tool = toolsList[i];
                tools.add(tool);
                tool.onCreate(doc);
                // Activation happens as the loop reaches activeIndex, so tools after it are
                // created after the active one is activated; an index outside the array leaves no
                // tool active.
                if (i == activeIndex) {
                    setActiveTool(tool);
                }
            }
        }
    }

    /**
     * Uses a single tool and makes it the active one.
     */
    public void init(IKJViewerTool tool) {
        clear();
        tools.add(tools.size(), tool);
        tool.onCreate(doc);
        setActiveTool(tool);
    }

    public void clear() {
        tools.clear();
        // activeTool is reset directly rather than through setActiveTool, so the previous tool
        // receives no onDeactive.
        activeTool = null;
    }

    public void onPointDown(int pointId, int x, int y) {
        // The tool's boolean result is discarded here and in the other forwarding methods.
        if (activeTool != null) {
            activeTool.onPointDown(pointId, x, y);
        }
    }

    public void onPointUp(int pointId, int x, int y) {
        if (activeTool != null) {
            activeTool.onPointUp(pointId, x, y);
        }
    }

    public void onPointMove(int pointId, int x, int y) {
        if (activeTool != null) {
            activeTool.onPointMove(pointId, x, y);
        }
    }

    public void onPoint2Down(int x0, int y0, int x1, int y1, int touchCount) {
        if (activeTool != null) {
            activeTool.onPoint2Down(x0, y0, x1, y1, touchCount);
        }
    }

    public void onPoint2Up(int x0, int y0, int x1, int y1, int touchCount) {
        if (activeTool != null) {
            activeTool.onPoint2Up(x0, y0, x1, y1, touchCount);
        }
    }

    public void onPoint2Move(int x0, int y0, int x1, int y1, int touchCount) {
        if (activeTool != null) {
            activeTool.onPoint2Move(x0, y0, x1, y1, touchCount);
        }
    }

    public void onKeyDown(int key) {
        if (activeTool != null) {
            activeTool.onKeyDown(key);
        }
    }

    public void onKeyUp(int key) {
        if (activeTool != null) {
            activeTool.onKeyUp(key);
        }
    }
}
