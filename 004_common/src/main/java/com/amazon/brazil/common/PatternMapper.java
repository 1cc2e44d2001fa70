package com.amazon.brazil.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>A {@code PatternMapper} is an ordered sequence of
 * {@link Mapping}s. When a file is mapped, each mapping is consulted
 * in order and adds its destinations, until an exclude mapping matches the file.
 * The file is not mapped by any mapping that appears after that exclude mapping.
 * <p/>
 */
public class PatternMapper implements FileMapper {

	public static class PatternMapperException extends RuntimeException
	{

		private static final long serialVersionUID = 8863311589896619741L;

		public PatternMapperException(String msg)
		{
			super(msg);
		}

		public PatternMapperException(String msg, Throwable cause)
		{
			super(msg, cause);
		}

	}

	/**
	 * {@code Mapping} represents a single file pattern, and optional
	 * replacement used for mapping output files.
	 */
	private static class Mapping {

		/**
		 * {@code Mapping} source is of the form {@code <mode>/*<pattern>}. The
		 * leading {@code '/'} is optional. The {@code '*'} can be repeated to get subpattern
		 * matches. The {@code <mode>} is required. If it is {@code "+"} files
		 * matching the pattern will be mapped. if it is {@code "-"} files matching the
		 * pattern will be excluded. The pattern syntax is:
		 * <ul>
		 * <li>{@code '*'} matches any string not including slash</li>
		 * <li>{@code '**'} matches any string including slash</li>
		 * <li>Otherwise, the pattern is a string literal.</li>
		 * </ul>
		 */
		private static final Pattern srcPattern = Pattern.compile("([\\+\\-])/*(.*)");

		/**
		 * Finds sequences entirely of '*'s
		 */
		private static final Pattern starsPattern = Pattern.compile("[*]+");

		public Pattern pattern;

		public String replacement[];

		public boolean exclude;

		/**
		 * All files matching this rule must be in a subdirectory
		 * matching this prefix.
		 */
		public String prefix;

		private static String quote(String str)
		{
			// Leaves empty literals unquoted so they add nothing to the regex.
			return "".equals(str)?str:Pattern.quote(str);
		}

		/**
		 * Create a {@link Mapping}
		 *
		 * @param src
		 *            the filename src, with a leading mode indicator.
		 * @param dest
		 *            the replacement destination. May be null.
		 */
		public Mapping(String src, String dest)
		{

			// Split off + or -
			final Matcher matcher = srcPattern.matcher(src);
			if (!matcher.matches())
			{
				throw new PatternMapperException("Invalid file pattern: " + src);
			}
			exclude = "-".equals(matcher.group(1));

			// Make the regex pattern for the rule
			String filePat = matcher.group(2);
			StringBuilder pat = new StringBuilder();
			int lastEnd = 0;
			int wildcards = 0;
			// Each run of stars is one wildcard and one capture group, in order of appearance.
			for (Matcher m = starsPattern.matcher(filePat); m.find();)
			{
				wildcards++;
				int len = m.end() - m.start();
				String literalPart = filePat.substring(lastEnd, m.start());
				// The prefix is the literal text before the first wildcard, used to prune
				// directories.
				if (prefix == null)
				{
					prefix = literalPart;
				}
				pat.append(quote(literalPart));
				if (len == 1)
				{
					pat.append("([^/]*)");
				}
				else if (len == 2)
				{
					pat.append("(.*)");
				}
				else
				{
					throw new PatternMapperException("Invalid wildcard '" + m.group()
						+ "' in pattern '" + filePat + "'");
				}
				lastEnd = m.end();
			}
			pat.append(quote(filePat.substring(lastEnd)));
			pattern = Pattern.compile(pat.toString());
			// With no wildcard the whole pattern is literal and becomes the prefix.
			if (prefix == null)
			{
				prefix = filePat;
			}

			if (dest != null)
			{
				// Grab the replacement pattern.
				if (exclude)
				{
					throw new PatternMapperException("'Exclude' mapping " + src
						+ " can't have a destination");
				}
				int i = 0;
				for (i = 0; i < dest.length() && dest.charAt(i) == '/'; i++)
				{
					// skip leading slashes
				}
				replacement = starsPattern.split(dest.substring(i), -1);

				// Fewer destination wildcards than source ones is allowed; extra captures are
				// dropped.
				if (replacement.length > wildcards + 1)
				{
					throw new PatternMapperException("Wildcards incompatible in " + src + " and "
						+ dest);
				}
			}
		}

		/**
		 * Map a given file. Add any mapped destinations to the output set.
		 *
		 * @param path
		 *            The sourcefile name.
		 * @param dests
		 *            The output parameter. Mapped destinations are added to this
		 *            set.
		 * @return true if an exclude mapping matched and no other mappings
		 *         should be consulted, false otherwise.
		 */
		public boolean map(String path, Set<String> dests)
		{
			final Matcher matcher = pattern.matcher(path);
			if (matcher.matches())
			{
				if (exclude)
				{
					return true;
				}
				if (replacement == null)
				{
					dests.add(path);
				}
				else
				{
					// Expand pattern vars with replacement
					StringBuilder rep = new StringBuilder(replacement[0]);
					for (int i = 1; i < replacement.length; ++i)
					{
						rep.append(matcher.group(i));
						rep.append(replacement[i]);
					}

					dests.add(rep.toString());
				}
			}

			return false;
		}

		/**
		 * Tell whether this mapping might require an item in a containing
		 * directory
		 *
		 * @param path
		 *            of the directory.
		 * @return true if the pattern might be required.
		 */
		public boolean couldMatchInDir(String path)
		{
			// True if the directory lies under the prefix or is an ancestor of it.
			return path.startsWith(prefix) || prefix.startsWith(path + "/");
		}

		/**
		 * Used to see if {@link #couldMatchInDir(String)} might be affected by
		 * the actual contents of the directory.
		 *
		 * @param path
		 *            of direcotry to test.
		 * @return true if the mapping matches the directory under all possible
		 *         configurations.
		 */
		public boolean alwaysMatchesInDir(String path)
		{
			// Three sample names of depth one, two and three; if all match, the exclude is treated
			// as covering everything in the directory.
			String[] files =
			{ "jvbhi32u", "kuioiopptt/nmbviu", "ASDJKcvLv/kjbsfgUJIBH/KLJSFLfsf.vfeJKb" };
			for (String file : files)
			{
				if (!pattern.matcher(path + "/" + file).matches())
				{
					return false;
				}
			}
			return true;
		}

	};

	private List<Mapping> mappings = new ArrayList<Mapping>();

	/**
	 * Normalize path for consistent matching. Replace all separators with '/'
	 * and remove any initial separator.
	 */
	private static String cleanInputPath(String path)
	{
		// Backslashes become slashes and leading slashes are dropped, so "\\a\\b" becomes "a/b".
		return path.replaceAll("[/\\\\]", "/").replaceFirst("^/*", "");
	}

	/**
	 * Tell if the pattern mapper might map anything in or below the given
	 * subdirectory.
	 *
	 * @param path
	 *            to directory
	 * @return true if mapping may be required by anything in the directory or
	 *         subdirectory.
	 */
	public boolean couldRequireSubdirectory(String path)
	{
		path = cleanInputPath(path);
		for (Mapping m : mappings)
		{
			// Order matters: an earlier include wins over a later exclude, as in map().
			if (!m.exclude && m.couldMatchInDir(path))
			{
				return true;
			}
			// An exclude that covers the whole directory stops the search, since later mappings
			// are never consulted.
			if (m.exclude && m.alwaysMatchesInDir(path))
			{
				return false;
			}
		}
		return false;
	}

	public Set<String> map(String path)
	{
		path = cleanInputPath(path);

		// Loop over patterns
		Set<String> destinations = new HashSet<String>();
		for (Mapping mapping : mappings)
		{
			// The first matching exclude stops the loop, but destinations added by earlier
			// mappings remain.
			if (mapping.map(path, destinations))
			{
				break;
			}
		}

		return destinations;
	}

	/**
	 * Add a mapping rule. The pattern is used to match file source names, and
	 * matching files are included in the build.
	 *
	 * @param pattern
	 *            to add.
	 */
	public void addMapping(String pattern)
	{
		addMapping(pattern, null);
	}

	/**
	 * Add a mapping rule, with replacement. The pattern is used to match file
	 * source names. Matching names are used to create replacement destination
	 * files according to the replacement string.
	 *
	 * @param pattern
	 *            to add.
	 */
	public void addMapping(String pattern, String destination)
	{
		mappings.add(new Mapping(pattern, destination));
	}

}
