/*
 * Jackson binds the job service down to the link of its job list.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JobService {
	@JsonProperty("Jobs@odata.navigationLink")
	private String jobs;

	public String getJobs() {
		return jobs;
	}
}
