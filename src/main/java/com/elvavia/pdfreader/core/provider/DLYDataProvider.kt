/*
 * Serves a native archive, through JNICore, to PSPDFKit as a DataProvider, returning its bytes,
 * size, uid, thumbnails, barcode and inner content files. Construction opens the archive at the
 * Uri's encoded path. Each accessor checks isOpen and returns zero, empty or null when no archive
 * is open. Most methods lock on the instance. close releases the handle and clears the Uri.
 * Parceling writes the path, handle and uid, and restoring reopens from them.
 */
package com.elvavia.pdfreader.core.provider

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.elvavia.adeliverycore.BarCode
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import com.elvavia.logger.Logger
import com.pspdfkit.document.providers.DataProvider
import java.lang.ref.WeakReference

class DLYDataProvider : Parcelable, DataProvider {

	private val fileUri: WeakReference<Uri>
	private val encodedPath: String
 	internal var dlyArchive: Long = 0
	private var uid: String? = null

	/**
	 * Computed once on first access and then reused. It is null when there is no serial, or when
	 * the serial fails verification.
	 */
	val barcode: Bitmap? by lazy {
		JNICore.getSerial(dlyArchive)?.let {
			val s = String(it)
			extractDeliveryId(s)?.let {
				BarCode.generate(it)
			}
		}
	}

	constructor(source: Parcel) : this(WeakReference<Uri>(Uri.parse(source.readString()))) {
		// The handle the delegated constructor opened is closed before the restored one replaces it.
		if (isOpen()) JNICore.closeArchive(dlyArchive)
		// The parcelled handle is reused. open() only creates a new one while the handle is 0, and
		// it zeroes the handle if that handle no longer reports success.
		dlyArchive = source.readLong()
		uid = source.readString()
		open()
	}


	constructor(fileUri: WeakReference<Uri>) {
		this.fileUri = fileUri
		encodedPath = fileUri.get()!!.encodedPath!!
		synchronized (this) {
			open()
		}
	}


	private fun open() {
		if (dlyArchive == 0L) {
			dlyArchive = JNICore.openArchive(encodedPath, JNICore.DlyArchiveOpenType.FULL)
		}
		// A failed open is logged and the handle reset to 0, so isOpen stays false and every
		// accessor takes its closed branch.
		if (!isOpen()) {
			val res = JNICore.openResult(dlyArchive)
			logOpenResult(res)
			dlyArchive = 0
		}
	}

	fun close() {
		synchronized(this) {
			if (isOpen()) {
				JNICore.closeArchive(dlyArchive)
			}
			dlyArchive = 0
			fileUri.clear()
		}
	}

	fun documentUid(): String? =
			synchronized(this) {
				// The uid is read from the native archive once and then cached. After close, the
				// cached value is still returned.
				uid = if (isOpen()) {
					uid ?: String(JNICore.getUid(dlyArchive))
				} else {
					uid
				}
				uid
			}


	/**
	 * For "AB12-345-678-9", the digit runs are 12, 345, 678 and 9, so the third run, "678", is
	 * returned.
	 */
	internal fun extractDeliveryId(serial: String): String? {
		if (!verifySerial(serial)) return null
		Regex("\\d+")
				.findAll(serial)
				.map { it.value }
				.toList()
				.let {
					if (it.size <= 3) return null else it
				}.let {
					return it[2]
				}
	}

	override fun getSize(): Long =
			synchronized(this) {
				if (isOpen()) JNICore.getFileSize(dlyArchive).toLong() else 0L
			}

	override fun read(size: Long, offset: Long): ByteArray =
			synchronized(this) {
				// When the archive is closed, the reader gets an empty array rather than an
				// exception.
				if (isOpen()) JNICore.getFileReadBlock(dlyArchive, offset.toInt(), size.toInt()) else ByteArray(0)
			}

	/**
	 * If no uid is available, the file path serves as the identifier.
	 */
	override fun getUid(): String = documentUid() ?: encodedPath

	/**
	 * A file of the archive's content (xmlcontentv3.dat), e.g. "entities.json"; null when the
	 * archive is closed or does not hold it.
	 */
	fun contentFile(path: String): ByteArray? =
			synchronized(this) {
				if (!isOpen()) return null
				val content = JNICore.getZipSubFile(dlyArchive, "xmlcontentv3.dat")
				// A 0 sub-file handle means the content container could not be found.
				if (content == 0L) return null
				try {
					JNICore.zipSubFileOpen(content)
					val index = JNICore.zipSubFileGetFileIndex(content, path)
					// An index of -1 or lower means the archive holds no such path.
					if (index > -1) JNICore.zipSubFileReadFile(content, index) else null
				} finally {
					// Runs even when reading throws, so the sub-file handle is always released.
					JNICore.subFileClose(content)
				}
			}

	fun getThumbnail(page: Int): Bitmap? {
		return if (isOpen()) {
			val array = JNICore.getThumbNail(dlyArchive, page)
			// inMutable makes the decoded bitmap editable by callers.
			val options = BitmapFactory.Options().apply { inMutable = true }
			array?.let {
				BitmapFactory.decodeByteArray(it, 0, it.size, options)
			}
		} else null
	}


	@Deprecated("Not used function because now we use toc.json")
	fun getTocPage(): Int =
			if (isRightToLeft()) 0
			else JNICore.getSummary(dlyArchive) - 1

	override fun describeContents(): Int {
		return 0
	}

	fun isUnCrypted(): Boolean =
			synchronized(this) {
				if (isOpen())
					JNICore.isUncrypt(dlyArchive)
				else false
			}

	/**
	 * This is not synchronized. It asks the native layer for the open result on every call.
	 */
	fun isOpen(): Boolean =
			if (dlyArchive == 0L) false
			else JNICore.openResult(dlyArchive) == OpeningResult.DOCOPEN_OK.value

	fun isRightToLeft(): Boolean =
			synchronized(this) {
				isOpen() && !JNICore.getIsLeftToRight(dlyArchive)
			}

	/**
	 * The whole serial must match, for example "AB12-345-678-9".
	 */
	internal fun verifySerial(serial: String) =
			"([A-Z]+[0-9]+)-([0-9]+)-([0-9]+)-([0-9]+(?![a-zA-Z]+))".toRegex().matches(serial)


	override fun writeToParcel(dest: Parcel?, flags: Int) =
			synchronized(this) {
				dest?.writeString(encodedPath)
				dest?.writeLong(dlyArchive)
				dest?.writeString(uid)
				Unit
			}

	companion object CREATOR : Parcelable.Creator<DLYDataProvider> {
		override fun createFromParcel(parcel: Parcel): DLYDataProvider {
			return DLYDataProvider(parcel)
		}

		override fun newArray(size: Int): Array<DLYDataProvider?> {
			return arrayOfNulls(size)
		}
	}

	private fun logOpenResult(result: Int) {
		// The result is mapped to a zero-based enum index by absolute value, so both -3 and 3
		// select entry 2.
		val index = kotlin.math.abs(result)-1
		val error = OpeningResult.values()[index].name
		Logger.log(Log.ERROR, error)
	}


}
