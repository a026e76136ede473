package branoTo;

/**
 * Query values for a gateway connection. compress stays null when unused, so Gson omits it.
 */
public class GatewayURL {
	int v = 6; // The gateway API version
	String encoding = "json"; // json or etf
	String compress = null; // optional transport compression, null=not used,zlib-stream=used
	
	public GatewayURL() {
		
	}
	/**
	 * The encoding switch covers both enum values; compress false leaves the field null.
	 */
	public GatewayURL(int version, Encoding encoding, boolean compress) {
		this.v = version;
		if (compress) this.compress = "zlib-stream";
		switch (encoding) {
		case JSON:
			this.encoding = "json";
			break;
		case ETF:
			this.encoding = "etf";
			break;
		}
	}
	enum Encoding {
		JSON, // default
		ETF,
	}
}
