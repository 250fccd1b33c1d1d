package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A link to another resource of the service.
 */
public class RestLink {
	@JsonProperty("@odata.id")
	private String link;

	public String getLink() {
		return link;
	}
}
