/*
 * Writes and restores a backup stream made of a 26-byte header (prefix text, version, flags,
 * salt), a check value, then an XML document whose profile and preference entries are each
 * serialized to XML, passed through CertUtils.processBuffers and Base64-encoded. writeBackup
 * builds the header and key, then calls encryptProfile and encryptPreferences for each entry.
 * restoreBackup reads the header, hands the rest of the stream to readProfiles, then merges the
 * restored profiles into the ConfigStore records. isBackupEncrypted reads only the header to tell
 * whether a password is needed. Both sides must derive the same salt and key, since the check
 * value and every entry depend on them.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.util.Base64
import it.valrevan.certutils.CertUtils
import it.valrevan.main.GlobalOptionsActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.security.SecureRandom
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

object ProfileBackup {

	/**
	 * Carries user-facing messages that restoreBackup rethrows unchanged, unlike every other
	 * exception.
	 */
	class BackupException(message: String): Exception(message)

	/**
	 * All four prefixes are 10 ASCII characters, so reading BACKUP_PREFIXES[0].length bytes fits
	 * any of them; only index 0 is written, and indexes 1 and 2 select other device-key
	 * derivations in readProfiles.
	 */
	@JvmField
	val BACKUP_PREFIXES = arrayOf("vpncbackup", "ovpnbackup", "sstpbackup", "opncbackup")

	fun writeBackup(context: Context, uri: Uri?, password: String?) {

		context.contentResolver.openOutputStream(uri!!)!!.use { stream ->

			var flags = 0

			val salt = ByteArray(8)
			SecureRandom().nextBytes(salt)

			// Flag bit 1 is set only for a non-empty password; a null or empty password falls back
			// to the device key and leaves flags at 0.
			val key = password?.takeIf { it.isNotEmpty() }?.toByteArray()?.also { flags = flags or 1 } ?: AppUtils.getDeviceKey(context)
			// readProfiles recomputes this value from the header salt and its own key, so a
			// mismatch reveals a wrong password or device.
			val encPwd = CertUtils.encrypt(salt, key)

			// The header is 10 prefix bytes + 4 + 4 + 8 salt bytes = 26; flip resets the position
			// so the whole buffer is written.
			val magic = ByteBuffer.allocate(26).apply {
				put(BACKUP_PREFIXES[0].toByteArray())
				putInt(1)							// version
				putInt(flags)						// flags
				put(salt)
				flip()
			}

			// The order on the stream must be header, check value, then XML, matching the order
			// restoreBackup and readProfiles read them in.
			Channels.newChannel(stream).write(magic)

			stream.write(encPwd)

			val serializer = XmlPullParserFactory.newInstance().newSerializer()
			serializer.setOutput(stream, "utf-8")
			serializer.startDocument("utf-8", true)
			serializer.startTag(null, BACKUP_PREFIXES[0]) // start root element

			serializer.startTag(null, "Profiles")         // start Profiles

			// Records without profile details are left out of the backup.
			ConfigStore.getRecords().forEach { info ->
				info.getVpnProfileWithDetails()?.let { vpn ->

					serializer.startTag(null, "profile")  // start profile
					// The id stays in plain text because restore needs it to rebuild the
					// per-profile key.
					serializer.attribute(null, "id", vpn.getUuid())
					serializer.text(Base64.encodeToString(encryptProfile(salt, key, vpn), Base64.NO_WRAP))
					serializer.endTag(null, "profile")    // end profile
				}
			}

			serializer.endTag(null, "Profiles")           // end Profiles

			// Save the preference stores
			serializer.startTag(null, "Preferences")      // start Preferences
			// These ids must match the cases readProfiles maps back to preference stores; any
			// other id is ignored there.
			serializer.attribute(null, "id", "app")
			serializer.text(Base64.encodeToString(encryptPreferences(salt, key, AppUtils.getPreferences(context)), Base64.NO_WRAP))
			serializer.endTag(null, "Preferences")        // end Preferences

			serializer.startTag(null, "Preferences")      // start Preferences
			serializer.attribute(null, "id", "tiles")
			serializer.text(Base64.encodeToString(encryptPreferences(salt, key, AppUtils.getTilesPreferences(context)), Base64.NO_WRAP))
			serializer.endTag(null, "Preferences")        // end Preferences

			serializer.startTag(null, "Preferences")      // start Preferences
			serializer.attribute(null, "id", "AppPermissions")
			serializer.text(Base64.encodeToString(encryptPreferences(salt, key, AppUtils.getExternalAppPermissions(context)), Base64.NO_WRAP))
			serializer.endTag(null, "Preferences")        // end Preferences

			serializer.startTag(null, "Preferences")      // start Preferences
			serializer.attribute(null, "id", "GlobalOptions")
			serializer.text(Base64.encodeToString(encryptPreferences(salt, key, GlobalOptionsActivity.getPreferences(context)), Base64.NO_WRAP))
			serializer.endTag(null, "Preferences")        // end Preferences

			serializer.endTag(null, BACKUP_PREFIXES[0])
			serializer.endDocument()
			stream.flush()
		}
	}

	/**
	 * When replace is false, preferences are overwritten and profiles absent from the backup are
	 * deleted; when true, existing extra profiles and preferences are kept.
	 */
	fun restoreBackup(context: Context, backupUri: Uri?, password: String?, replace: Boolean) {

		try {
			context.contentResolver.openInputStream(backupUri!!)!!.let { stream ->

				val magic = ByteBuffer.allocate(26)
				Channels.newChannel(stream).read(magic)
				magic.flip()

				val prologue = ByteArray(BACKUP_PREFIXES[0].length)
				magic.get(prologue)

				val header = String(prologue)

				// Any of the four prefixes is accepted, so older backup kinds can still be
				// restored.
				if (header !in BACKUP_PREFIXES) {
					throw Exception("Bad format")
				}

				// The version is read only to advance past it.
				magic.int	 // version
				val flags = magic.int

				val salt = ByteArray(8)
				magic.get(salt)

				// The stream now sits just after the 26-byte header, which readProfiles relies on.
				val restored = readProfiles(context, stream, header, password, flags, salt, replace)
				val current = HashSet(ConfigStore.getRecords())

				// Each current profile that equals a restored one is updated in place and removed
				// from both sets, so what remains in restored is new and what remains in current
				// is missing from the backup.
				var i = current.iterator()
				while (i.hasNext()) {
					val v1 = i.next().getVpnProfileWithDetails()
					var k = restored.iterator()

					while (k.hasNext()) {
						val v2 = k.next()

						if (v1 != null && v1 == v2) {
							v1.copyFrom(v2, false)
							v1.refreshState(context)
							i.remove()
							k.remove()
							break
						}
					}
				}

				// We are adding new profiles
				restored.forEach { it.refreshState(context) }

				// Delete the original profiles that the backup does not contain
				if (!replace) {
					current.forEach { info ->
						info.getVpnProfileWithDetails()?.let { it.delete2(context) }
					}
				}

				stream.close()
			}
		}
		catch (e: Exception) {
			// Wrong-password and wrong-device messages pass through; parse, IO or null failures
			// all become the generic bad-file message.
			throw if (e is BackupException) {
				e
			}
			else {
				Exception(context.getString(R.string.bad_backup_file))
			}
		}
	}

	/**
	 * Returns true only for a known prefix with flag bit 1 set; an unknown prefix or any failure
	 * yields false.
	 */
	fun isBackupEncrypted(context: Context, backupUri: Uri?): Boolean {
		try {
			context.contentResolver.openInputStream(backupUri!!)?.let { stream ->

				val magic = ByteBuffer.allocate(26)
				Channels.newChannel(stream).read(magic)
				magic.flip()

				val prologue = ByteArray(BACKUP_PREFIXES[0].length)
				magic.get(prologue)

				val header = String(prologue)

				if (header in BACKUP_PREFIXES) {
					magic.int	 // version
					val flags = magic.int

					stream.close()

					return (flags and 1) == 1
				}

				stream.close()
			}
		}
		catch (ignored: Exception) {
		}

		return false
	}

	/**
	 * Expects the stream positioned right after the header; returns parsed profiles and, unless
	 * replace is true, writes preferences directly into their stores.
	 */
	fun readProfiles(context: Context, stream: InputStream, magic: String,	password: String?,	flags: Int, salt: ByteArray, replace: Boolean): MutableSet<VpnProfile> {

		val encPwd = ByteArray(32)
		val encrypted = (flags and 1) == 1

		// Reads the 32-byte check value written after the header.
		stream.read(encPwd)

		val key = if (!encrypted) {
			// Without a password the key is bound to the device; its derivation depends on the prefix
			when (magic) {
				BACKUP_PREFIXES[1] -> AppUtils.getDeviceId(context).toByteArray().let { CertUtils.encrypt(CertUtils.copyAndEncrypt(it), it) }
				BACKUP_PREFIXES[2] -> AppUtils.getDeviceId(context).toByteArray().let { CertUtils.encrypt(CertUtils.copyAndDecrypt(it), it) }
				else -> AppUtils.getDeviceKey(context)
			}
		}
		else {
			password!!.toByteArray()
		}

		// A mismatch means the key is wrong; the message depends on whether a password or the
		// device key was used.
		if (!encPwd.contentEquals(CertUtils.encrypt(salt, key))) {
			throw if (encrypted) {
				BackupException(context.getString(R.string.wrong_password))
			}
			else {
				BackupException(context.getString(R.string.incorrect_device_key))
			}
		}

		val factory = XmlPullParserFactory.newInstance()
		val parser = factory.newPullParser()
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
		parser.setInput(stream, null)
		// Moves to the root element, whose name must be one of the prefixes.
		parser.nextTag()

		if (parser.name !in BACKUP_PREFIXES) {
			throw XmlPullParserException("Bad element")
		}

		val profiles = HashSet<VpnProfile>()

		// Loops until the root's end tag; nested elements are consumed by the inner loop, readText
		// or skip.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.eventType != XmlPullParser.START_TAG) continue

			when(parser.getName()) {
				"Profiles" -> {
					// Limit the following subtags
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.eventType != XmlPullParser.START_TAG) continue

						if (parser.getName() == "profile") {
							val uuid = parser.getAttributeValue(null, "id")
							// Same per-profile key as encryptProfile: the salt transformed with
							// the profile id.
							val encKey = CertUtils.encrypt(salt, uuid.toByteArray())

							// Decrypted in place
							val encoded = Base64.decode(readText(parser), Base64.NO_WRAP)
							// Reverses the write-side transform using identical arguments,
							// changing the buffer in place.
							CertUtils.processBuffers(encKey, salt, key, encoded)

							val xml = factory.newPullParser().apply {
								setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
								setInput(ByteArrayInputStream(encoded), null)
								nextTag()
							}

							try {
								// A profile that fails to parse is dropped and the rest continue.
								profiles.add(ConfigStore.parseProfile(xml))
							}
							catch (ignored: Exception) {
							}
						}
						else {
							skip(parser)
						}
					}
				}
				"Preferences" -> {
					if (!replace) {
						try {
							val id = parser.getAttributeValue(null, "id")
							// Decrypted in place
							val encoded = Base64.decode(readText(parser), Base64.NO_WRAP)
							// Preferences use the salt in place of the id-derived key, mirroring
							// encryptPreferences.
							CertUtils.processBuffers(salt, salt, key, encoded)

							val xml = factory.newPullParser().apply {
								setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
								setInput(ByteArrayInputStream(encoded), null)
								nextTag()
							}

							val store: EncryptedPreferences? = when(id) {
								"app" -> AppUtils.getPreferences(context)
								"tiles" -> AppUtils.getTilesPreferences(context)
								"GlobalOptions" -> GlobalOptionsActivity.getPreferences(context)
								"AppPermissions" -> AppUtils.getExternalAppPermissions(context)
								else -> null
							}

							// Each store is saved right after reading, so a later failure does not
							// undo earlier stores.
							if (store != null) {
								store.readPreferences(xml)
								store.save()
							}
						}
						catch (ignored: Exception) {
						}
					}
					else {
						skip(parser)
					}
				}
				else -> skip(parser)
			}
		}

		// The set is mutable because restoreBackup removes matched entries from it.
		return profiles
	}

	private fun readText(parser: XmlPullParser): String = DialogUtils.readText(parser)

	private fun skip(parser: XmlPullParser) = DialogUtils.skip(parser)

	/**
	 * Serializes the store to UTF-8 XML, then transforms the bytes in place with the salt in both
	 * salt positions.
	 */
	@Throws(IOException::class, XmlPullParserException::class)
	fun encryptPreferences(transformSalt: ByteArray, transformKey: ByteArray, store: EncryptedPreferences): ByteArray {

		val plainText = ByteArrayOutputStream()
		val newSerializer = XmlPullParserFactory.newInstance().newSerializer()
		newSerializer.setOutput(plainText, "utf-8")
		newSerializer.startDocument("utf-8", true)
		store.writePreferences(newSerializer)
		newSerializer.endDocument()

		val buffer = plainText.toByteArray()
		CertUtils.processBuffers(transformSalt, transformSalt, transformKey, buffer)

		return buffer
	}

	/**
	 * Like encryptPreferences, but the first argument is derived from the profile id, so each
	 * profile gets its own key.
	 */
	@Throws(IOException::class, XmlPullParserException::class)
	fun encryptProfile(transformSalt: ByteArray, transformKey: ByteArray, profile: VpnProfile): ByteArray {

		val plainText = ByteArrayOutputStream()
		val newSerializer = XmlPullParserFactory.newInstance().newSerializer()
		newSerializer.setOutput(plainText, "utf-8")
		newSerializer.startDocument("utf-8", true)
		profile.writeXml(newSerializer)
		newSerializer.endDocument()

		val buffer = plainText.toByteArray()

		val encKey = CertUtils.encrypt(transformSalt, profile.getUuid().toByteArray())
		CertUtils.processBuffers(encKey, transformSalt, transformKey, buffer)

		return buffer
	}
}
