package app.probe;

interface ToggleListener {
    void onToggle(boolean enabled);
}
