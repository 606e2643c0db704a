package ru.torrotec.smarthome

import android.net.Network
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Поиск адреса панели в локальной сети.
 *
 * Сначала пробует имена-кандидаты, затем перебирает свою подсеть
 * (/24 → 254 адреса): на адресах с открытым портом 80 запрашивает /status
 * и проверяет в ответе подпись панели.
 */
object PanelFinder {

    private const val PORT = 80

    // Имена-подсказки, под которыми может быть доступна панель.
    private val NAMES = listOf("smarthome.local", "smarthome")

    /** Подпись панели: её /status содержит эти три поля. */
    fun looksLikePanel(body: String): Boolean =
        body.contains("\"rooms\"") && body.contains("\"fw\"") && body.contains("\"host\"")

    // Читаем не больше 16 КБ тела ответа.
    private const val MAX_BODY = 16 * 1024

    /**
     * Проверяет, отвечает ли по адресу [host] именно наша панель. 200 по /status
     * с подписью — признак панели. Любая ошибка сети = «не она».
     */
    fun probe(net: Network?, host: String, timeoutMs: Int): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("http://$host/status")
            // With a Network the request goes through that network, otherwise through the default
            // one.
            conn = (if (net != null) net.openConnection(url) else url.openConnection()) as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            // A redirect is not followed; it yields a non-200 code and counts as not the panel.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Connection", "close")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return false
            val buf = ByteArray(MAX_BODY)
            var total = 0
            conn.inputStream.use { stream ->
                while (total < MAX_BODY) {
                    // A body longer than MAX_BODY is cut off, so signature fields past 16 KB are
                    // missed.
                    val n = stream.read(buf, total, MAX_BODY - total)
                    if (n < 0) break
                    total += n
                }
            }
            looksLikePanel(String(buf, 0, total, Charsets.UTF_8))
        } catch (e: Exception) {
            false
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /** Открыт ли на [ip] порт 80. */
    private fun portOpen(net: Network?, ip: String, timeoutMs: Int): Boolean {
        var s: Socket? = null
        return try {
            s = if (net != null) net.socketFactory.createSocket() else Socket()
            s.connect(InetSocketAddress(ip, PORT), timeoutMs)
            true
        } catch (e: Exception) {
            false
        } finally {
            try {
                s?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Ищет панель. Порядок: проверить сохранённый адрес → имена кандидатов →
     * перебор своей /24. Возвращает адрес первой найденной панели или null.
     * Блокирует поток — вызывать с фона.
     */
    fun find(net: Network?, ownIp: String?, saved: String?): String? {
        // 1) Быстрый путь: сохранённый адрес.
        if (!saved.isNullOrEmpty()) {
            // A slow first reply gets a second, longer chance before the full search starts.
            if (probe(net, saved, 1500) || probe(net, saved, 2500)) return saved
        }

        val found = AtomicReference<String?>(null)
        // Потоки-демоны не держат процесс живым.
        val pool = Executors.newFixedThreadPool(48) { r ->
            Thread(r, "panel-finder").apply { isDaemon = true }
        }

        // 2) Имена-подсказки.
        for (name in NAMES) {
            pool.execute {
                try {
                    val addresses = if (net != null) net.getAllByName(name) else InetAddress.getAllByName(name)
                    for (a in addresses) {
                        if (a is Inet4Address) {
                            val ip = a.hostAddress ?: continue
                            // Stop probing further addresses once any task has found the panel.
                            if (found.get() != null) break
                            if (probe(net, ip, 2000)) {
                                // Only the first hit is kept; later hits never overwrite it.
                                found.compareAndSet(null, ip); break
                            }
                        }
                    }
                } catch (_: Exception) {
                    // имя не разрешилось — просто пропускаем
                }
            }
        }

        // Число ещё не завершённых задач перебора подсети.
        val pendingScans = AtomicInteger(0)

        // 3) Перебор /24: три октета из собственного адреса телефона + .1–.254.
        val parts = ownIp?.split('.') ?: emptyList()
        if (parts.size == 4) {
            val prefix = "${parts[0]}.${parts[1]}.${parts[2]}."
            // A non-numeric last octet gives -1, so no address is skipped.
            val own = parts[3].toIntOrNull() ?: -1
            // Подпись проверяем только на адресах с открытым портом 80.
            for (i in 1..254) {
                if (i == own) continue
                val ip = prefix + i
                // Counted before queuing, so the wait loop never sees zero while tasks are still
                // pending.
                pendingScans.incrementAndGet()
                pool.execute {
                    try {
                        if (found.get() != null) return@execute
                        // A 600 ms connect filters addresses before the slower HTTP probe. Found
                        // is checked again to skip probes after a hit.
                        if (portOpen(net, ip, 600) && found.get() == null && probe(net, ip, 2500))
                            found.compareAndSet(null, ip)
                    } finally {
                        pendingScans.decrementAndGet()
                    }
                }
            }
        }

        // Queued tasks still run. The pool terminates only after they all finish.
        pool.shutdown()
        // Ждём, пока панель не найдена: выходим по потолку 15 с либо когда все
        // задачи перебора завершены и прошло не меньше 4 с.
        val start = System.currentTimeMillis()
        val deadline = start + 15_000
        try {
            while (found.get() == null && !pool.isTerminated) {
                val now = System.currentTimeMillis()
                if (now >= deadline) break
                // Name lookups are not counted in pendingScans. The 4 s minimum gives them time, even
                // when no subnet scan runs.
                if (pendingScans.get() == 0 && now - start >= 4_000) break
                pool.awaitTermination(100, TimeUnit.MILLISECONDS)
            }
        } catch (_: InterruptedException) {
            // Restore the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt()
        }
        // Всё, что не завершилось, — долой.
        pool.shutdownNow()
        return found.get()
    }
}
