// Page side of the app's bridges, run at document start on the app's own pages.
// window.__serpentAndroidSaveBlob(url, name) reads a blob: URL and sends it to the app on
// SerpentAndroidDownloads as begin {size, mime, name}, base64 chunks of at most 196608 bytes and
// finish, waiting for the app's {version:1,status} reply to each message; it returns false when the
// bridge is missing. The page's theme (dark or light) is posted on SerpentAndroidTheme when it changes.
(() => {
  if (window.__serpentAndroidSaveBlob) return;
  const CHUNK_BYTES = 196608;
  let transfers = Promise.resolve();

  function send(message) {
    const bridge = window.SerpentAndroidDownloads;
    return new Promise((resolve) => {
      bridge.onmessage = (event) => {
        bridge.onmessage = null;
        let status = 'failed';
        try {
          status = JSON.parse(event.data).status;
        } catch (error) {}
        resolve(status === 'saved');
      };
      bridge.postMessage(JSON.stringify(message));
    });
  }

  async function save(url, name) {
    const blob = await (await fetch(url)).blob();
    if (!(await send({ action: 'begin', size: blob.size, mime: blob.type, name: name || '' }))) return;
    try {
      for (let offset = 0; offset < blob.size; offset += CHUNK_BYTES) {
        const bytes = new Uint8Array(await blob.slice(offset, offset + CHUNK_BYTES).arrayBuffer());
        let binary = '';
        for (let i = 0; i < bytes.length; i += 8192) {
          binary += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
        }
        if (!(await send({ action: 'chunk', data: btoa(binary) }))) return;
      }
    } catch (error) {
      await send({ action: 'abort' });
      return;
    }
    await send({ action: 'finish' });
  }

  window.__serpentAndroidSaveBlob = (url, name) => {
    if (!window.SerpentAndroidDownloads) return false;
    // One transfer at a time: the app keeps a single download session.
    transfers = transfers.then(() => save(url, name)).catch(() => {});
    return true;
  };

  let lastTheme = null;
  function reportTheme() {
    const root = document.documentElement;
    if (!root || !window.SerpentAndroidTheme) return;
    const dark = root.classList.contains('dark') || root.dataset.theme === 'dark' ||
      getComputedStyle(root).colorScheme === 'dark';
    const theme = dark ? 'dark' : 'light';
    if (theme === lastTheme) return;
    lastTheme = theme;
    window.SerpentAndroidTheme.postMessage(theme);
  }
  function watchTheme() {
    reportTheme();
    new MutationObserver(reportTheme).observe(document.documentElement, { attributes: true });
  }
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', watchTheme);
  } else {
    watchTheme();
  }
})();
