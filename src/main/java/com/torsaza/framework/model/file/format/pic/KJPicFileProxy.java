/*
 * Forwards IKJPicFile calls to a wrapped picture file that init can replace at runtime. autoDelete
 * decides ownership: clear closes and drops the wrapped file only when it is owned, and otherwise
 * leaves the reference in place. Each forwarding method handles a null implementation by returning
 * false, 0 or null.
 */
package com.torsaza.framework.model.file.format.pic;

/**
 * 作为外部图片文件的代理
 */
public abstract class KJPicFileProxy implements IKJPicFile {
    IKJPicFile picFileImpl; // 具体实现业务的图片文件
    boolean autoDelete; // 是否自动释放图片实现

    protected KJPicFileProxy() {
        this(null, true);
    }

    protected KJPicFileProxy(IKJPicFile impl, boolean autoDel) {
        picFileImpl = impl;
        autoDelete = autoDel;
    }

    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    /**
     * Releases the previous implementation first, when owned, then stores the new one and its
     * ownership flag.
     */
    public final void init(IKJPicFile impl, boolean autoDel) {
        clear();

        picFileImpl = impl;
        autoDelete = autoDel;
    }

    /**
     * Does nothing for an implementation that is not owned. After dropping an owned one, it resets
     * autoDelete to true.
     */
    public final void clear() {
        if (picFileImpl != null && autoDelete) {
            picFileImpl.close();

            picFileImpl = null;
            autoDelete = true;
        }
    }

    public final IKJPicFile getIPicFile() {
        return picFileImpl;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // IKJPicFile接口实现
    // 打开或关闭文件
    @Override
    public boolean open(String filePath) {
        return picFileImpl != null ? picFileImpl.open(filePath) : false;
    }

    @Override
    public boolean close() {
        return closeImpl();
    }

    @Override
    public boolean isOpen() {
        return picFileImpl != null ? picFileImpl.isOpen() : false;
    }

    @Override
    public long getLength() {
        return picFileImpl != null ? picFileImpl.getLength() : 0;
    }

    @Override
    public CharSequence getFilePath() {
        return picFileImpl != null ? picFileImpl.getFilePath() : null;
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return picFileImpl != null ? picFileImpl.getCompositeFilePath() : null;
    }

    /**
     * Closes the implementation whether it is owned or not, but the reference is dropped only when
     * clear's ownership check allows it. Returns true whenever an implementation was present.
     */
    protected boolean closeImpl() {
        boolean ret = false;
        if (picFileImpl != null) {
            // 代理管理的：关闭文件并清除接口对象
            picFileImpl.close();
            clear();
            ret = true;
        }
        return ret;
    }
}
