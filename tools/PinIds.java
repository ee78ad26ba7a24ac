/*
 * Build step: gives the drawables in the resources apk made by Debian's aapt the ids that the
 * hand-written R.java holds (0x7f01xxxx). aapt keeps type 1 for attr even when, as here, there is
 * none, and puts drawable at type 2; this swaps the names of types 1 and 2 in the package's type
 * string pool and renumbers the type 2 chunks to 1. Usage: java tools/PinIds.java <apk>
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PinIds {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("resources.arsc")) data = pin(data);
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(ZipEntry.STORED);
                copy.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                copy.setCrc(crc.getValue());
                zip.putNextEntry(copy);
                zip.write(data);
            }
        }
        Files.write(apk, out.toByteArray());
    }

    static byte[] pin(byte[] arsc) {
        ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        int pkg = 12 + b.getInt(16);
        int pool = pkg + b.getInt(pkg + 268);
        if (b.getInt(pool + 8) != 2 || !name(b, pool, 0).equals("attr")) throw new IllegalStateException("unexpected types");
        int start = pool + b.getInt(pool + 20), first = b.getInt(pool + 28), end = pool + b.getInt(pool + 4);
        int second = b.getInt(pool + 32);
        byte[] swapped = new byte[end - start];
        System.arraycopy(arsc, start + second, swapped, 0, end - start - second);
        System.arraycopy(arsc, start + first, swapped, end - start - second, second - first);
        System.arraycopy(swapped, 0, arsc, start, swapped.length);
        b.putInt(pool + 28, 0);
        b.putInt(pool + 32, end - start - second);
        for (int chunk = pkg + b.getShort(pkg + 2); chunk < pkg + b.getInt(pkg + 4); chunk += b.getInt(chunk + 4)) {
            int type = b.getShort(chunk);
            if ((type == 0x0201 || type == 0x0202) && arsc[chunk + 8] == 2) arsc[chunk + 8] = 1;
        }
        return arsc;
    }

    static String name(ByteBuffer b, int pool, int index) {
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        int at = pool + b.getInt(pool + 20) + b.getInt(pool + 28 + 4 * index);
        if (utf8) return new String(b.array(), at + 2, b.get(at + 1), java.nio.charset.StandardCharsets.UTF_8);
        return new String(b.array(), at + 2, 2 * b.getShort(at), java.nio.charset.StandardCharsets.UTF_16LE);
    }
}
