/*
 * Collects one run's outcome through the four setters and turns it into JSON with Gson on demand.
 */
package tr.com.belvovo.signer.app;

import com.google.gson.GsonBuilder;

/**
 * The overall result of one run, written by App to output.json.
 */
public class Output {

	private boolean succeed;
	private String message;
	private String detail;
	private String data;

	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String toJson() {
		// Pretty printing adds line breaks and indentation, and without HTML escaping characters
		// such as < > & and = stay literal. Gson leaves out null fields by default, so an unset
		// message, detail or data does not appear in the output.
		return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(this);
	}
}
