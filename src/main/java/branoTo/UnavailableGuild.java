/*
 * Guild entry in READY; only its id is used, to fetch the full guild.
 */
package branoTo;

public class UnavailableGuild {
	Long id;
	boolean unavailable;
}
