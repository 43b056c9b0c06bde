package obnotor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;

public class CGSMScript extends CustomScript implements Serializable {

	private LinkedList objects;
	private String script;
	private boolean running = false;

	/**
	 * Creates a new instance of the CGS script
	 * 
	 * @param script
	 *            the string that represents the script
	 */
	public CGSMScript(String script) throws IllegalArgumentException {
		this.script = script;
		objects = new LinkedList();
	}

	/**
	 * Includes a new object within the "script's world" and adds it to the
	 * list of inserted objects
	 * 
	 * @param o
	 *            the desired object
	 * @param name
	 *            the name that identifies the object and the script
	 */
	public void includeObjectInScript(Object o, String name) {
		super.includeObject(o, name);
		objects.add(o);
	}

	/**
	 * Gets the objects inserted in the script
	 * 
	 * @return an iterator for the inserted objects' list
	 */
	public Iterator getObjects() {
		return objects.iterator();
	}

	/**
	 * Gets the value of a variable inserted in the script
	 * 
	 * @param variableName
	 *            the variable name to get the value
	 * @return the value of the variable
	 */
	public String getVar(String variableName) {
		return super.getVariable(variableName);
	}

	@Override
	public void run() {
		try {

			running = true;
			BufferedReader br;
			String command;
			br = new BufferedReader(new StringReader(script));
			while ((command = br.readLine()) != null) {
				// The reader is passed along with each line, so the call can read further lines
				// from it.
				super.interpretNativeCommand(command, br);

			}
			running = false;

		} catch (FileNotFoundException ex) {
			System.err.println(ex.fillInStackTrace());
		} catch (IOException e) {
			System.err.println(e.fillInStackTrace());
		} finally {
			running = false;
		}

	}

	private void writeObject(ObjectOutputStream out) throws IOException {

		// Both factors fall in 1..224; if they are under 100 apart they are redrawn once, and the
		// second draw is kept as is.
		int mode1 = ((int) (Math.random() * 224)) + 1;
		int mode2 = ((int) (Math.random() * 224)) + 1;

		if (Math.abs(mode2 - mode1) < 100) {
			mode1 = ((int) (Math.random() * 224)) + 1;
			mode2 = ((int) (Math.random() * 224)) + 1;

		}

		// A 9-char script gives (9-1)/4 = 2, so chars 0-1 use mode1 and 2-8 use mode2; an empty
		// script gives 0.
		int position = (script.length() - 1) / 4;

		out.writeInt(mode1);
		out.writeInt(mode2);
		out.writeInt(position);
		out.writeUTF(encryptString(script, mode1, mode2, position));
		out.flush();

	}

	/**
	 * Each char is multiplied by its factor and cast back to a 16-bit char.
	 */
	private String encryptString(String s, int mode1, int mode2, int position) {

		String r = "";
		boolean switchMode = false;
		for (int k = 0; k < s.length(); k++) {

			if (k >= position && switchMode == false) {
				switchMode = true;
			}

			if (switchMode) {

				r += (char) (s.charAt(k) * mode2);

			} else {

				r += (char) (s.charAt(k) * mode1);

			}
		}
		return r;
	}

	private String decryptString(String s, int mode1, int mode2, int position) {

		String r = "";
		boolean switchMode = false;
		for (int k = 0; k < s.length(); k++) {

			if (k >= position && switchMode == false) {
				switchMode = true;
			}

			if (switchMode) {

				r += (char) (s.charAt(k) / mode2);

			} else {

				r += (char) (s.charAt(k) / mode1);

			}
		}
		return r;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		int mode1 = in.readInt();
		int mode2 = in.readInt();
		int position = in.readInt();

		// The object list is not in the stream, so a read-back script has no included objects.
		objects = new LinkedList();

		script = decryptString(in.readUTF(), mode1, mode2, position);

	}

	public boolean isRunning() {
		return running;
	}
}
