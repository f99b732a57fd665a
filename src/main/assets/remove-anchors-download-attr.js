(function() {
    var anchors = document.querySelectorAll('a[download]');
    for (var i = 0; i < anchors.length; i++) {
        anchors[i].removeAttribute('download');
    }
})();
