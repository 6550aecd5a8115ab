/*
 * Rewrites GLSL text so older or loosely written shaders build under a newer version. Comments are
 * removed first while every line keeps its number, and the bodies of object-like #define macros
 * are collected. The #version line is raised to at least 150, a preamble of macros mapping legacy
 * texture builtins is inserted, and #line directives keep compiler line numbers pointing at the
 * input. Loose non-opaque uniforms then become initialized globals, shared or packed layouts on
 * uniform and buffer blocks become std140, and extension require becomes enable. Each step is a
 * regex pass over the whole string, sharing only the static patterns and the macro map built per
 * call.
 */
package org.melmevik.polydium.vulkan.glsl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites GLSL source: raises the version, maps legacy texture builtins, turns loose
 * uniforms into initialized globals and replaces shared/packed block layouts with std140.
 */
public final class GlslRelaxer {
    /**
     * Block comments match non-greedily; line comments also run on across backslash-newline
     * splices.
     */
    private static final Pattern COMMENT = Pattern.compile(
            "/\\*[\\s\\S]*?\\*/|//(?:\\\\\\r?\\n|[^\\n])*");
    /**
     * MULTILINE lets ^ and $ anchor on each line; group 1 is the number and group 2 an optional
     * profile word.
     */
    private static final Pattern VERSION = Pattern.compile(
            "^[ \\t]*#[ \\t]*version[ \\t]+(\\d+)(?:[ \\t]+(\\w+))?[ \\t]*$", Pattern.MULTILINE);
    private static final Pattern OPAQUE_TYPE = Pattern.compile(
            "(?:[iu]?sampler|[iu]?image|[iu]?texture|atomic_uint|subpassInput)\\w*");
    /**
     * Group 1 is the type word and group 2 the declarators. The final lookahead rejects a match
     * followed by a '}' before any '{', so declarations inside braces are left alone.
     */
    private static final Pattern LOOSE_UNIFORM = Pattern.compile(
            "(?:\\blayout\\s*\\([^)]*\\)\\s*)?\\buniform\\s+"
                    + "(?:(?:lowp|mediump|highp)\\s+)?(?!" + OPAQUE_TYPE.pattern() + "\\b)"
                    + "(\\w+)\\s+([^;{#]+);(?![^{}]*})");
    /**
     * The name must be followed by whitespace, so function-like macros such as "#define F(x) x"
     * are not collected.
     */
    private static final Pattern OBJECT_MACRO = Pattern.compile(
            "^[ \\t]*#[ \\t]*define[ \\t]+(\\w+)[ \\t]+(.*?)[ \\t]*$", Pattern.MULTILINE);
    private static final Pattern WORD = Pattern.compile("\\w+");
    private static final Pattern INT_LITERAL = Pattern.compile("(0[xX][0-9a-fA-F]+|\\d+)[uU]?");
    /**
     * Group 1 is the name, group 2 an optional array size and group 3 an optional initializer;
     * DOTALL lets an initializer span lines.
     */
    private static final Pattern DECLARATOR = Pattern.compile(
            "\\s*(\\w+)\\s*(?:\\[\\s*([^]]*?)\\s*])?\\s*(?:=\\s*(.*?))?\\s*", Pattern.DOTALL);
    private static final Pattern BUILTIN_TYPE = Pattern.compile(
            "float|double|u?int|bool|[biud]?vec[234]|d?mat[234](?:x[234])?");
    private static final Pattern BLOCK_LAYOUT = Pattern.compile(
            "\\blayout\\s*\\(([^)#]*)\\)(?=\\s*(?:uniform|buffer)\\b)");
    /**
     * Replaces only whole list entries and keeps their leading blanks, e.g. "shared, binding = 0"
     * becomes "std140, binding = 0".
     */
    private static final Pattern PACKING = Pattern.compile("(?<=^|,)(\\s*)(?:shared|packed)(?=\\s*(?:,|$))");
    private static final Pattern SPLICE = Pattern.compile("\\\\[ \\t]*\\r?\\n");
    private static final Pattern CONDITIONAL = Pattern.compile("^\\s*#\\s*(?:if|ifdef|ifndef|elif)\\b");
    // Prefix for renamed user definitions of the legacy builtin names.
    private static final String MARKER = "POLYDIUM_DEFINED_";
    private static final Pattern EXTENSION_REQUIRE = Pattern.compile(
            "(#[ \\t]*extension[ \\t]+\\w+[ \\t]*:[ \\t]*)require\\b");

    // Legacy builtin names and the macro bodies that map them to their modern replacements.
    private static final String[][] LEGACY_BUILTINS = {
            {"texture1D", " texture"},
            {"texture2D", " texture"},
            {"texture3D", " texture"},
            {"textureCube", " texture"},
            {"texture1DLod", " textureLod"},
            {"texture2DLod", " textureLod"},
            {"texture3DLod", " textureLod"},
            {"textureCubeLod", " textureLod"},
            {"texture2DProj", " textureProj"},
            {"texture2DProjLod", " textureProjLod"},
            {"shadow2D", "(s, c) vec4(texture(s, c))"},
            {"shadow2DProj", "(s, c) vec4(textureProj(s, c))"}
    };
    private static final String ALIASES;
    private static final Map<String, String> ALIAS_BODIES = new HashMap<>();
    private static final Pattern ALIAS_MACRO;
    private static final Pattern ALIAS_UNDEF;
    private static final Pattern ALIAS_FUNCTION;
    private static final Pattern ALIAS_NAME;

    static {
        StringBuilder defines = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (String[] alias : LEGACY_BUILTINS) {
            // Rows whose body starts with a space become object-like macros; the shadow rows put
            // "(s, c)" directly after the name, so they become function-like macros.
            defines.append("#define ").append(alias[0]).append(alias[1]).append('\n');
            names.append(names.length() == 0 ? "" : "|").append(alias[0]);
            ALIAS_BODIES.put(alias[0], alias[1]);
        }
        ALIASES = defines.toString();
        ALIAS_MACRO = Pattern.compile("#[ \\t]*define[ \\t]+(" + names + ")\\b");
        ALIAS_UNDEF = Pattern.compile("#[ \\t]*undef[ \\t]+(" + names + ")\\b");
        ALIAS_NAME = Pattern.compile("\\b(" + names + ")\\b");
        // A word, then an alias name and '(' is read as a user function declaration; return, else
        // and do are excluded because they precede calls such as "return texture2D(s, uv)".
        ALIAS_FUNCTION = Pattern.compile(
                "\\b(?!return\\b|else\\b|do\\b)\\w+\\s+(" + names + ")\\s*\\(");
    }

    private GlslRelaxer() {
    }

    public static String relax(String source) {
        source = stripComments(source);
        Map<String, List<String>> macros = new HashMap<>();
        // Splices are joined first so multi-line bodies are read whole; every definition of a name
        // is kept in order, since conditional branches are not evaluated here.
        Matcher define = OBJECT_MACRO.matcher(SPLICE.matcher(source).replaceAll(""));
        while (define.find()) {
            macros.computeIfAbsent(define.group(1), k -> new ArrayList<>()).add(define.group(2));
        }
        // Runs after the macro scan, so the preamble's own defines never enter the map.
        source = relaxVersion(source);
        source = replaceOutsideDirectives(source, LOOSE_UNIFORM,
                m -> toGlobals(m.group(), m.group(1), m.group(2), macros));
        // Runs after the uniform pass, which has already replaced loose uniforms together with any
        // layout prefix they carried.
        source = replaceOutsideDirectives(source, BLOCK_LAYOUT,
                m -> "layout(" + PACKING.matcher(m.group(1)).replaceAll("$1std140") + ")");
        return EXTENSION_REQUIRE.matcher(source).replaceAll("$1enable");
    }

    private static String replaceOutsideDirectives(String source, Pattern pattern,
            Function<MatchResult, String> replacer) {
        // Macro bodies such as "#define U uniform float x;" must not be rewritten, so matches on
        // directive lines are returned unchanged.
        return pattern.matcher(source).replaceAll(m -> {
            // A match can begin on a continuation line of a macro body. Walk back to
            // the logical line's first physical line and ask whether it is a directive.
            int lineStart = source.lastIndexOf('\n', m.start() - 1) + 1;
            while (lineStart > 0 && continues(
                    source.substring(source.lastIndexOf('\n', lineStart - 2) + 1, lineStart - 1))) {
                lineStart = source.lastIndexOf('\n', lineStart - 2) + 1;
            }
            boolean directive = source.substring(lineStart, m.start()).trim().startsWith("#");
            // quoteReplacement is needed because replaceAll would read '$' and '\' in the text as
            // group references.
            return Matcher.quoteReplacement(directive ? m.group() : replacer.apply(m));
        });
    }

    private static boolean continues(String line) {
        return line.stripTrailing().endsWith("\\");
    }

    /**
     * Splits into physical lines, groups continuation lines into logical lines, and wraps them
     * with #undef/#define and #line lines; firstLine is the input line number of lines[0].
     */
    private static String undefAliases(String body, int firstLine, int version) {
        // The limit of -1 keeps trailing empty lines, so joining restores the same line count.
        String[] lines = body.split("\n", -1);
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < lines.length) {
            int end = i;
            while (end < lines.length - 1 && continues(lines[end])) {
                end++;
            }
            String logical = String.join("\n", Arrays.copyOfRange(lines, i, end + 1));
            String joined = SPLICE.matcher(logical).replaceAll("");
            List<String> before = new ArrayList<>();
            List<String> after = new ArrayList<>();
            if (joined.trim().startsWith("#")) {
                Matcher m = ALIAS_MACRO.matcher(joined);
                if (m.find()) {
                    // A user "#define texture2D ..." must replace the preamble's definition; the
                    // marker copy records that the user defined it.
                    before.add("#undef " + m.group(1));
                    after.add("#define " + MARKER + joined.substring(m.start(1)));
                }
                m = ALIAS_UNDEF.matcher(joined);
                if (m.find()) {
                    // After a user #undef, the marker copy is dropped and the preamble's mapping
                    // is restored.
                    after.add("#undef " + MARKER + m.group(1));
                    after.add("#define " + m.group(1) + ALIAS_BODIES.get(m.group(1)));
                }
                if (CONDITIONAL.matcher(joined).find()) {
                    // "#ifdef texture2D" would always hold because of the preamble, so tests are
                    // rewritten to ask about the marker names the user defined.
                    logical = ALIAS_NAME.matcher(logical).replaceAll(MARKER + "$1");
                }
            } else {
                ALIAS_FUNCTION.matcher(joined).results()
                        .map(result -> result.group(1))
                        .distinct()
                        .forEach(name -> {
                            // A user function named like a legacy builtin would be expanded into
                            // "texture"; renaming it to polydium_ also redirects every later call.
                            before.add("#undef " + name);
                            before.add("#define " + name + " polydium_" + name);
                        });
            }
            if (!before.isEmpty()) {
                out.addAll(before);
                // Inserted lines would shift numbering, so #line resets it to this logical line's
                // input number.
                out.add("#line " + lineDirective(firstLine + i, version));
            }
            out.add(logical);
            // Only emitted when more lines follow, because the #line would otherwise name a line
            // past the end.
            if (!after.isEmpty() && end < lines.length - 1) {
                out.addAll(after);
                out.add("#line " + lineDirective(firstLine + end + 1, version));
            }
            i = end + 1;
        }
        return String.join("\n", out);
    }

    private static int lineDirective(int nextLine, int version) {
        return version >= 330 ? nextLine : nextLine - 1;
    }

    /**
     * A block comment becomes one space, and the newlines it held are counted in pending.
     */
    private static String stripComments(String source) {
        Matcher m = COMMENT.matcher(source);
        StringBuilder out = new StringBuilder();
        int last = 0, pending = 0;
        while (m.find()) {
            pending = appendCode(out, source.substring(last, m.start()), pending);
            String comment = m.group();
            if (comment.startsWith("/*")) {
                out.append(' ');
                pending += (int) comment.chars().filter(c -> c == '\n').count();
            } else {
                // Keep only the newlines a spliced line comment spans.
                pending = appendCode(out, comment.replaceAll("[^\\n]", ""), pending);
            }
            last = m.end();
        }
        appendCode(out, source.substring(last), pending);
        return out.toString();
    }

    private static int appendCode(StringBuilder out, String code, int pending) {
        int newline = code.indexOf('\n');
        if (pending != 0 && newline >= 0) {
            out.append(code, 0, newline + 1).append("\n".repeat(pending))
                    .append(code, newline + 1, code.length());
            return 0;
        }
        out.append(code);
        return pending;
    }

    private static String relaxVersion(String source) {
        Matcher m = VERSION.matcher(source);
        if (!m.find()) {
            return "#version 150\n" + ALIASES + "#line 0\n" + undefAliases(source, 1, 150);
        }
        // Raises older versions, e.g. 120 becomes 150; a digit string beyond int range makes
        // parseInt throw.
        int version = Math.max(Integer.parseInt(m.group(1)), 150);
        String profile = m.group(2);
        // ES 300 and later number #line like desktop 330 and later.
        int lineVersion = "es".equals(profile) && version >= 300 ? Math.max(version, 330) : version;
        String line = "#version " + version
                + (profile == null || profile.equals("compatibility") ? "" : " " + profile);
        // Text before the directive is not copied, but counting its newlines keeps the later
        // numbering true.
        int versionLine = (int) source.substring(0, m.start())
                .chars().filter(c -> c == '\n').count() + 1;
        // The body begins with the newline that ends the version line, so undefAliases' first
        // element is empty and that newline ends the #line directive.
        return line + "\n" + ALIASES + "#line "
                + lineDirective(versionLine + 1, lineVersion)
                + undefAliases(source.substring(m.end()), versionLine, lineVersion);
    }

    private static String toGlobals(String original, String type, String declarators,
            Map<String, List<String>> macros) {
        List<String> types = expand(type, macros);
        // The type is checked through macros, so "#define T sampler2D" followed by "uniform T s;"
        // stays a uniform.
        if (types.stream().anyMatch(t -> WORD.matcher(t).results()
                .anyMatch(w -> OPAQUE_TYPE.matcher(w.group()).matches()))) {
            return original;
        }
        StringBuilder out = new StringBuilder();
        for (String declarator : splitTopLevel(declarators)) {
            Matcher m = DECLARATOR.matcher(declarator);
            if (!m.matches()) {
                // One declarator that fails to parse keeps the whole declaration unchanged.
                return original;
            }
            String name = m.group(1);
            String size = m.group(2);
            String value = m.group(3) != null ? m.group(3) : zero(type, types, size, macros);
            // Layout and precision qualifiers are dropped; newlines lost from the declaration
            // are appended after it so the line count holds.
            out.append(type).append(' ').append(name);
            if (size != null) {
                out.append('[').append(size).append(']');
            }
            if (value != null) {
                out.append(" = ").append(value);
            }
            out.append(';');
        }
        long lost = original.chars().filter(c -> c == '\n').count()
                - out.chars().filter(c -> c == '\n').count();
        out.append("\n".repeat((int) lost));
        return out.toString();
    }

    /**
     * Returns null unless the type expands to exactly one builtin type. With "#define N 3", "vec2
     * v[N]" gets "vec2[N](vec2(0), vec2(0), vec2(0))".
     */
    private static String zero(String type, List<String> types, String size,
            Map<String, List<String>> macros) {
        if (types.size() != 1 || !BUILTIN_TYPE.matcher(types.get(0)).matches()) {
            return null;
        }
        if (size == null) {
            return type + "(0)";
        }
        List<String> sizes = expand(size, macros);
        Matcher literal = INT_LITERAL.matcher(sizes.get(0));
        if (sizes.size() != 1 || !literal.matches()) {
            return null;
        }
        int count;
        try {
            // decode accepts the 0x prefix; a value beyond int range throws and yields no
            // initializer.
            count = Integer.decode(literal.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        return type + "[" + size + "](" + String.join(", ", Collections.nCopies(count, type + "(0)")) + ")";
    }

    private static List<String> expand(String token, Map<String, List<String>> macros) {
        List<String> out = new ArrayList<>();
        expand(token, macros, out, 0);
        return out;
    }

    /**
     * Each definition of token adds one entry, so a name defined twice yields two entries.
     * Multi-word bodies are expanded word by word and joined with spaces, which drops punctuation.
     */
    private static void expand(String token, Map<String, List<String>> macros, List<String> out, int depth) {
        List<String> values = macros.get(token);
        // The depth cap stops cycles such as "#define A B" with "#define B A" and emits the token
        // as it stands.
        if (values == null || depth > 8) {
            out.add(token);
            return;
        }
        for (String value : values) {
            if (WORD.matcher(value).matches()) {
                expand(value, macros, out, depth + 1);
            } else {
                List<String> words = new ArrayList<>();
                WORD.matcher(value).results().forEach(w -> expand(w.group(), macros, words, depth + 1));
                out.add(String.join(" ", words));
            }
        }
    }

    /**
     * Splits on commas outside () and [], e.g. "a = vec2(1, 2), b[3]" gives "a = vec2(1, 2)" and "
     * b[3]"; braces never reach here because the uniform pattern excludes them.
     */
    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }
}
