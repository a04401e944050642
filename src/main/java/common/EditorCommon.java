/*
 * Declares the window and schema-saving operations an editor must provide.
 */
package common;

public interface EditorCommon {
	public void closeWindow();
	public boolean saveDocSchema(boolean prompt);
	public boolean saveDocSchema(String filename);
	public void newSchema();
}
