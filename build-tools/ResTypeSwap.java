/*
 * Rewrites an aapt build so that two type ids of package 0x7f trade places, keeping the resource
 * table, the binary XML and the R.java sources consistent with each other. main sets the shared
 * statics A and B before anything else, and swapT and map read them, so every rewriting method
 * depends on that order. Each entry of the archive is copied into a sibling temp file. On the way,
 * resources.arsc goes through arsc and pkg and each binary .xml goes through xml. The temp file
 * then replaces the archive, and last a regex using the same swapT rewrites each R.java.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * aapt v1 always makes "attr" type 0x01 (it aborts with "First type is not attr!" otherwise).
 * This tool swaps two type ids of package 0x7f after aapt has run:
 *   - in resources.arsc (type string pool order, typeSpec/type ids, entry values, bag keys, bag parents)
 *   - in every compiled XML of the .ap_ (resource map, attribute values)
 *   - in every generated R.java below a source dir (hex literals 0x7fTTEEEE)
 * Usage: java ResTypeSwap.java <file.ap_> <R-source-dir> <typeA> <typeB>     (ids in hex, e.g. 1 4)
 */
public class ResTypeSwap {
    /**
     * Type ids to trade, set once in main from hex arguments before any buffer is touched.
     */
    static int A, B;

    /**
     * With A=1 and B=4, type 1 gives 4, 4 gives 1, and 2 stays 2.
     */
    static int swapT(int t) { return t == A ? B : t == B ? A : t; }

    static int map(int id) {
        // Ids of any other package, such as framework 0x01 ids, pass through unchanged.
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >>> 16) & 0xff;
        // Clears bits 16 to 23 and puts the swapped type there, keeping package and entry: with
        // A=1 and B=4, 0x7f010003 becomes 0x7f040003.
        return (id & 0xff00ffff) | (swapT(t) << 16);
    }

    static void value(ByteBuffer b, int off) {
        // off points at a Res_value: size u16, a zero byte, the data type at off+3 and 32-bit data
        // at off+4; only reference and attribute kinds hold ids, so strings, integers and colours
        // stay untouched.
        int type = b.get(off + 3) & 0xff;
        // TYPE_REFERENCE=1, TYPE_ATTRIBUTE=2, TYPE_DYNAMIC_REFERENCE=7, TYPE_DYNAMIC_ATTRIBUTE=8
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(off + 4, map(b.getInt(off + 4)));
    }

    static int u16(ByteBuffer b, int o) { return b.getShort(o) & 0xffff; }

    static void arsc(ByteBuffer b) {
        if (u16(b, 0) != 0x0002) throw new IllegalStateException("not a resource table");
        // The table header keeps its own size at offset 2 and the total size at 4, and top-level
        // chunks follow it, each skipped by its own size field.
        int p = u16(b, 2), end = b.getInt(4);
        boolean seen = false;
        while (p < end) {
            int ct = u16(b, p), hs = u16(b, p + 2), sz = b.getInt(p + 4);
            if (ct == 0x0200 && b.getInt(p + 8) == 0x7f) { pkg(b, p, hs, sz); seen = true; }
            p += sz;
        }
        // The exception leaves the original archive in place, because the move over it in main is
        // never reached.
        if (!seen) throw new IllegalStateException("no package 0x7f");
    }

    static void pkg(ByteBuffer b, int p, int hs, int sz) {
        // The package id sits at +8 and a 256-byte UTF-16 name at +12, so the type string pool
        // offset is at +12+256, relative to the package start.
        int typeStrings = p + b.getInt(p + 12 + 256);
        int count = b.getInt(typeStrings + 8);
        // Type id t names pool string t-1, so both ids must be within the string count at +8 of
        // the pool header.
        if (count < Math.max(A, B)) throw new IllegalStateException("only " + count + " types, cannot swap " + A + "<->" + B);
        // The offset array follows the pool header, whose size is at +2; swapping entries A-1 and
        // B-1 swaps the type names without moving string data.
        int offs = typeStrings + u16(b, typeStrings + 2);
        int oa = b.getInt(offs + 4 * (A - 1)), ob = b.getInt(offs + 4 * (B - 1));
        b.putInt(offs + 4 * (A - 1), ob);
        b.putInt(offs + 4 * (B - 1), oa);
        // The swapped offsets no longer follow any sorted order.
        b.putInt(typeStrings + 16, b.getInt(typeStrings + 16) & ~1); // clear SORTED_FLAG
        int q = p + hs;
        while (q < p + sz) {
            int ct = u16(b, q), chs = u16(b, q + 2), csz = b.getInt(q + 4);
            if (ct == 0x0202) { // ResTable_typeSpec
                // Both typeSpec and type chunks keep the type id byte at +8.
                b.put(q + 8, (byte) swapT(b.get(q + 8) & 0xff));
            } else if (ct == 0x0201) { // ResTable_type
                b.put(q + 8, (byte) swapT(b.get(q + 8) & 0xff));
                if ((b.get(q + 9) & 0xff) != 0) throw new IllegalStateException("sparse/compact type chunk not supported");
                // The entry count is at +12 and the entry data start at +16; one 32-bit offset per
                // entry follows the chunk header, and -1 marks an entry absent in this
                // configuration.
                int n = b.getInt(q + 12), entries = q + b.getInt(q + 16);
                for (int i = 0; i < n; i++) {
                    int off = b.getInt(q + chs + 4 * i);
                    if (off == -1) continue;
                    int e = entries + off;
                    int esize = u16(b, e), eflags = u16(b, e + 2);
                    if ((eflags & 0x0001) != 0) { // FLAG_COMPLEX: ResTable_map_entry
                        b.putInt(e + 8, map(b.getInt(e + 8)));      // parent
                        int mc = b.getInt(e + 12);
                        // Each map item is 12 bytes, a 4-byte name id then an 8-byte Res_value,
                        // hence value at m+4.
                        int m = e + esize;
                        for (int j = 0; j < mc; j++, m += 12) {
                            b.putInt(m, map(b.getInt(m)));          // key (attr id, enum/flag id)
                            value(b, m + 4);
                        }
                    } else {
                        value(b, e + esize);
                    }
                }
            }
            // Stepping by the chunk size also passes over the package's string pools unchanged.
            q += csz;
        }
    }

    static boolean xml(ByteBuffer b) {
        // Anything that is not binary XML (type 0x0003 with an 8-byte header) returns false, so
        // plain-text .xml entries are copied as they are and not counted.
        if (b.limit() < 8 || u16(b, 0) != 0x0003 || u16(b, 2) != 8) return false;
        int p = 8, end = b.getInt(4);
        while (p < end) {
            int ct = u16(b, p), hs = u16(b, p + 2), sz = b.getInt(p + 4);
            if (ct == 0x0180) {                        // RES_XML_RESOURCE_MAP_TYPE
                for (int i = p + hs; i < p + sz; i += 4) b.putInt(i, map(b.getInt(i)));
            } else if (ct == 0x0102) {                 // RES_XML_START_ELEMENT_TYPE
                // The attribute extension holds attributeStart at +8, attributeSize at +10 and
                // attributeCount at +12; each attribute has namespace, name and raw value before
                // its typed value, hence +12.
                int ext = p + hs;
                int start = u16(b, ext + 8), size = u16(b, ext + 10), n = u16(b, ext + 12);
                for (int i = 0; i < n; i++) value(b, ext + start + i * size + 12);
            } else if (ct == 0x0104) {                 // RES_XML_CDATA_TYPE
                // The CDATA extension holds a 4-byte string index before its typed value.
                value(b, p + hs + 4);
            }
            p += sz;
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        Path apk = Paths.get(args[0]);
        Path rdir = Paths.get(args[1]);
        A = Integer.parseInt(args[2], 16);
        B = Integer.parseInt(args[3], 16);
        // Equal ids would change nothing, so no file is touched.
        if (A == B) return;
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        int xmls = 0;
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (Enumeration<? extends ZipEntry> en = in.entries(); en.hasMoreElements(); ) {
                ZipEntry ze = en.nextElement();
                byte[] data = in.getInputStream(ze).readAllBytes();
                ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (ze.getName().equals("resources.arsc")) arsc(bb);
                else if (ze.getName().endsWith(".xml") && xml(bb)) xmls++;
                ZipEntry oe = new ZipEntry(ze.getName());
                oe.setTime(ze.getTime());
                // A STORED entry needs size, compressed size and CRC of the edited bytes before
                // putNextEntry; any other entry gets the stream's default deflate method.
                if (ze.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32(); crc.update(data);
                    oe.setMethod(ZipEntry.STORED); oe.setSize(data.length); oe.setCompressedSize(data.length); oe.setCrc(crc.getValue());
                }
                out.putNextEntry(oe);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
        // With A=1 and B=4, 0x7f040012 becomes 0x7f010012; the written type digits are always
        // lowercase.
        Pattern hex = Pattern.compile("0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})");
        int rfiles = 0;
        if (Files.isDirectory(rdir)) try (var s = Files.walk(rdir)) {
            for (Path f : (Iterable<Path>) s.filter(x -> x.getFileName().toString().equals("R.java"))::iterator) {
                String src = Files.readString(f, StandardCharsets.UTF_8);
                Matcher m = hex.matcher(src);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    int t = swapT(Integer.parseInt(m.group(1), 16));
                    m.appendReplacement(sb, String.format("0x7f%02x%s", t, m.group(2)));
                }
                m.appendTail(sb);
                Files.writeString(f, sb.toString(), StandardCharsets.UTF_8);
                // Every R.java found is rewritten and counted, even one without a match.
                rfiles++;
            }
        }
        System.out.printf("ResTypeSwap: swapped types 0x%02x<->0x%02x in resources.arsc, %d xml files, %d R.java%n", A, B, xmls, rfiles);
    }
}
