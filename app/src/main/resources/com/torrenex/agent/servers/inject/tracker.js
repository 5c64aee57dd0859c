// End-user monitoring: once the page has loaded, reports its load time in milliseconds, measured from the start
// of the navigation, with the tracker id that the agent put into the page (@LOAD_TIME@ is the web application's
// load-time URL).
(function () {
    function report() {
        var timing = window.performance && window.performance.timing;
        if (!timing || !window.__torrenex) {
            return;
        }
        var request = new XMLHttpRequest();
        request.open('GET', '@LOAD_TIME@?id=' + encodeURIComponent(window.__torrenex.id) + '&t=' + (new Date().getTime() - timing.navigationStart), true);
        request.send();
    }
    if (document.readyState === 'complete') {
        report();
    } else {
        window.addEventListener('load', function () {
            setTimeout(report, 0);
        });
    }
})();
