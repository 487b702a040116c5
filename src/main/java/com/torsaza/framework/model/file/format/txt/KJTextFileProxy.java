/*
 * Forwards every text-file call to a wrapped IKJTextFile, answering false, zero or null when none
 * is set. init and clear control which implementation is held and whether the proxy owns it. With
 * autoDelete set, clear closes and drops the implementation; otherwise clear leaves it in place.
 * Subclasses call init to swap implementations and closeImpl to release the current one.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;

import java.util.List;

public abstract class KJTextFileProxy implements IKJTextFile {
  IKJTextFile txtFileImpl;
  /**
   * When true, clear closes and forgets the implementation.
   */
  boolean     autoDelete;

  /**
   * Releases an owned implementation when the proxy is collected.
   */
  @Override
  protected void finalize() throws Throwable {
    this.clear();
    super.finalize();
  }

  public final void init( IKJTextFile textfileImpl, boolean autoDelete ) {
    // The previous implementation is released first if it is owned; one that is not owned is
    // simply replaced.
    clear();
    this.txtFileImpl = textfileImpl;
    this.autoDelete = autoDelete;
  }

  public final void clear() {
    if (txtFileImpl != null && autoDelete) {
      txtFileImpl.close();
      txtFileImpl = null;
      autoDelete = true;
    }
  }

  public final IKJTextFile getITextFile() {
    return txtFileImpl;
  }

  protected KJTextFileProxy() {
    this( null, true );
  }

  protected KJTextFileProxy( IKJTextFile implObj, boolean autoDelete ) {
    txtFileImpl = implObj;
    this.autoDelete = autoDelete;
  }

  @Override
  public boolean open( String filepath ) {
    return txtFileImpl != null ? txtFileImpl.open( filepath ) : false;
  }

  @Override
  public boolean close() {
    return closeImpl();
  }

  @Override
  public boolean isOpen() {
    return txtFileImpl != null ? txtFileImpl.isOpen() : false;
  }

  @Override
  public long getLength() {
    return txtFileImpl != null ? txtFileImpl.getLength() : 0;
  }

  @Override
  public CharSequence getFilePath() {
    return txtFileImpl != null ? txtFileImpl.getFilePath() : null;
  }

  @Override
  public CharSequence getCompositeFilePath() {
    return txtFileImpl != null ? txtFileImpl.getCompositeFilePath() : null;
  }

  @Override
  public long getTextLength() {
    return txtFileImpl != null ? txtFileImpl.getTextLength() : 0;
  }

  @Override
  public void setTextPos( long pos ) {
    if (txtFileImpl != null) txtFileImpl.setTextPos( pos );
  }

  @Override
  public long getTextPos() {
    return txtFileImpl != null ? txtFileImpl.getTextPos() : 0;
  }

  @Override
  public ITextEncoding getEncoder() {
    return txtFileImpl != null ? txtFileImpl.getEncoder() : null;
  }

  @Override
  public int read( byte[] buf ) {
    return txtFileImpl != null ? txtFileImpl.read( buf ) : 0;
  }

  @Override
  public boolean canBuildChapters() {
    return txtFileImpl != null ? txtFileImpl.canBuildChapters() : false;
  }

  @Override
  public List<BookmarkWithContent> getAllChapters() {
    return txtFileImpl != null ? txtFileImpl.getAllChapters() : null;
  }

  @Override
  public HyperLinks getHypterLinks() {
    return txtFileImpl != null ? txtFileImpl.getHypterLinks() : null;
  }

  @Override
  public String getHyperLinkPath( HyperLink hl ) {
    return txtFileImpl != null ? txtFileImpl.getHyperLinkPath( hl ) : null;
  }

  /**
   * Closes the implementation regardless of ownership, then clears. An owned implementation is
   * dropped, while one that is not owned stays referenced in its closed state. Returns false only
   * when nothing was set.
   */
  protected boolean closeImpl() {
    boolean ret = false;
    if (txtFileImpl != null) {
      txtFileImpl.close();
      this.clear();
      ret = true;
    }
    return ret;
  }
}
