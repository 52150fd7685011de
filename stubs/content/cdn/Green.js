{"Images": [
{"base": "n1", "quote_text": "Small steps still move you forward.", "art": "Ann Lee", "quote_font": "Georgia Italic", "quote_align": "center", "quote_bgcolor": "#2e7d32", "quote_font_color": "#ffffff", "fav": "12", "pub": "2024-05-01", "img": "https://images.example.org/n1.jpg", "src": "https://example.org/photos/n1", "lic": "cc0"},
{"base": "n3", "quote_text": "Plant today what you want to see next year.", "art": "Sam Park", "quote_font": "Helvetica", "quote_align": "topleft", "quote_font_size": "large", "img": "https://images.example.org/n3.jpg", "src": "https://example.org/photos/n3", "lic": "cc0"},
{"base": "n5", "quote_text": "A walk outside fixes more than you think.", "img": "https://images.example.org/n5.jpg", "src": "https://example.org/photos/n5", "lic": "cc0"}
]}
