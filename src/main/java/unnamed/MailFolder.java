/*
 * Describes a mail folder and orders folders by a rank chosen in the constructor, then by label.
 * compareTo casts its argument to MailFolder, so only folders can be compared.
 */
package unnamed;

public final class MailFolder
  implements Orderable
{
  public String label;
  public String folderName;
  public String folderId;
  public String parentId;
  public boolean selected;
  private int kind = 0;

  public static String INBOX_FOLDER = "inbox";
  public static String SENT_FOLDER = "sentitems";
  public static String DELETED_FOLDER = "deleteditems";
  public static String JUNK_FOLDER = "Junk E-Mail";
  public static String SPECIAL_ID_TWO = "-2";
  public static String SPECIAL_ID_THREE = "-3";

  /**
   * The rank is the first match in this order: inbox name 0, parent SPECIAL_ID_TWO 1, junk name 2,
   * parent SPECIAL_ID_THREE 3, sent 4, deleted 5, else 6. For example, a folder named sentitems
   * under parent -3 gets 3. folderName and parentId must be non-null.
   */
  public MailFolder(String folderId, String parentId, String folderName, String value)
  {
    this.folderId = folderId;
    this.parentId = parentId;
    this.folderName = folderName;
    this.selected = false;

    this.label = value;
    
    if (this.folderName.equals(INBOX_FOLDER))
    {
      this.kind = 0;
      return;
    }
    
    if (this.parentId.equals(SPECIAL_ID_TWO))
    {
      this.kind = 1;
      return;
    }
    
    if (this.folderName.equals(JUNK_FOLDER))
    {
      this.kind = 2;
      return;
    }
    
    if (this.parentId.equals(SPECIAL_ID_THREE))
    {
      this.kind = 3;
      return;
    }
    
    if (this.folderName.equals(SENT_FOLDER))
    {
      this.kind = 4;
      return;
    }
    
    if (this.folderName.equals(DELETED_FOLDER))
    {
      this.kind = 5;
      return;
    }
    this.kind = 6;
  }

  /**
   * Lower ranks sort first; equal ranks compare labels with the case-sensitive String.compareTo.
   */
  public final int compareTo(Orderable e)
  {
    MailFolder that = (MailFolder)e;
    if (this.kind == that.kind)
    {
      return this.label.compareTo(that.label);
    }
    if (this.kind > that.kind)
    {
      return 1;
    }
    return -1;
  }
}
