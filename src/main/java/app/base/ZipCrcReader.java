package app.base;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

abstract class ZipCrcReader {
	static class CentralDirectory {
		long size;
		long offset;
	}
	
//-------------------------------------------------------------------------------------------------------------

	static CentralDirectory findEndOfCentralDirectory(RandomAccessFile raf) throws IOException {
		long fileLength = raf.length();
		// The shortest possible Zip file is just an EOCD record with no comment.
		final int eocdLength = 22;
		// A 100-byte file puts the first candidate record at offset 78.
		long expectedEocdOffset = fileLength - eocdLength;

		if (expectedEocdOffset < 0L) {
			throw new ZipException("File too short to be a zip file: " + raf.length());
		}

		long eocdOffset = expectedEocdOffset;

		// The EOCD comment length is a 16-bit field
		long minEocdRecordOffset = fileLength - 65536 - eocdLength;

		if (minEocdRecordOffset < 0) {
			minEocdRecordOffset = 0;
		}

		// End of central directory signature, read little-endian
		int intReverseTag = Integer.reverseBytes(0x06054b50);
		// Scans backwards one byte at a time, so the match nearest the end of the file wins.
		do {
			raf.seek(eocdOffset);

			if (raf.readInt() == intReverseTag) {
				// We've found the right tag.
				break;
			}
			eocdOffset--;
		} while (eocdOffset >= minEocdRecordOffset);

		// Only true when the loop ran past the lower bound without a match.
		if (eocdOffset < minEocdRecordOffset) {
			throw new ZipException("End Of Central Directory signature not found");
		}
		// Skip the number of this disk
		raf.skipBytes(2);
		// Skip the disk where the central directory starts
		raf.skipBytes(2);
		// Skip the entry counts on this disk and in total
		raf.skipBytes(4);
		// Get the size of the central directory
		CentralDirectory cd = new CentralDirectory();
		cd.size = Integer.reverseBytes(raf.readInt());
		// Masks the value so sizes of 2 GB and above stay positive.
		cd.size = (cd.size & 0xFFFFFFFFL);

		// Get the offset of first Central Directory Entry
		cd.offset = Integer.reverseBytes(raf.readInt());
		cd.offset = (cd.offset & 0xFFFFFFFFL);

		return cd;
	}
	
//-------------------------------------------------------------------------------------------------------------

	static long computeCrc(RandomAccessFile raf, CentralDirectory cd) throws IOException {
		CRC32 crc = new CRC32();

		long cdSize = cd.size;
		// Seek to the start of the central directory
		raf.seek(cd.offset);

		int readLen;
		byte[] buf = new byte[1024 << 4];

		long toRead = Math.min(buf.length, cdSize);

		// Reads in 16 KB chunks and stops at end of file or once exactly cd.size bytes are hashed.
		// An empty directory reads zero bytes and stops at once.
		while ((readLen = raf.read(buf, 0, (int) toRead)) != -1) {
			crc.update(buf, 0, readLen);
			cdSize -= readLen;

			if (cdSize == 0) {
				break;
			}
			toRead = Math.min(buf.length, cdSize);
		}
		return crc.getValue();
	}
	
//-------------------------------------------------------------------------------------------------------------
	// Returns the CRC32 of the zip file's central directory.
	static long fileCrc32(File file) {
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				CentralDirectory cd = findEndOfCentralDirectory(raf);
				return computeCrc(raf, cd);
			}
			finally {
				raf.close();
			}
		}
		catch (Throwable e) {
			// Every failure, ZipException included, reaches the caller unchecked.
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
